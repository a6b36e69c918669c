package co.velrezo.mobile.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.R;

/**
 * This is the intro screen of the Cab Management System App. This would be
 * initially displayed when the App starts and then paused for a few seconds,
 * and then it is closed after opening the login screen.
 */
public class CMSIntroScreen extends AppCompatActivity {
    
    private static final String TAG = "CMSIntroScreen";
    
    protected boolean _active = true;
    protected int _splashTime = 5000; // time to display the intro screen in ms
    
    String strVersionName;
    String strVersionCode;
    
    Thread splashTread;

    private static boolean IsInitialized = false;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        if(!IsInitialized){
            IsInitialized = true;
            
            setContentView( R.layout.cms_intro_activity );
            
            getPackInfo();
            
            TextView versionText = (TextView) findViewById( R.id.txtPackageInfo );
            versionText.setText( strVersionName );
            
            getSupportActionBar().hide();
            
            Log.d( TAG, "Intro Screen Started!" );
            
            // thread for displaying the SplashScreen
            splashTread = new Thread( "CMSIntroScreen Thread" ) {
                @Override
                public void run()
                {
                    try
                    {
                        sleep( _splashTime );
                    }catch ( InterruptedException e )
                    {
                    
                    }finally
                    {
                        if ( _active ) {
                            startActivity( new Intent( CMSIntroScreen.this, CMSLoginActivity.class ) );
                            CMSIntroScreen.this.finish();
                        }
                        
                        Log.d( TAG, "Intro Screen Finished!" );
                    }
                    
                }
                
            };
            splashTread.setDaemon(true);
            splashTread.start();
            
        }else{
            Log.d( TAG, "no need to start intro screen!" );
            startActivity( new Intent( this, CMSMainActivity.class ) );
            finish();
        }
    }

    /**
     * Gets the version name and version code of the package.
     */
    private void getPackInfo()
    {
        PackageManager manager = this.getPackageManager();
        try
        {
            PackageInfo info = manager.getPackageInfo( this.getPackageName(), 0 );
            //access to the code and name
            strVersionCode = "Version Code: " + String.valueOf(info.versionCode);
            strVersionName = info.versionName;
        }catch ( PackageManager.NameNotFoundException e )
        {
            //You should never be here (Only occurs when the name is bad).
            e.printStackTrace();
            strVersionName = "Cannot load Version!";
        }
    
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        _active = false;
        if ( splashTread != null )
            splashTread.interrupt();
        splashTread = null;
        Log.v( TAG, "onDestroy" );
    }
}
