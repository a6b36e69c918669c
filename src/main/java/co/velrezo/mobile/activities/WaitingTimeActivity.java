/*
 * Shows a running clock for the current job's waiting time and lets the driver stop it or hide the
 * screen. While extra waiting time is running, onCreate starts a handler ticker that redraws the
 * clock about once a second through setFareDetails. A location listener compares each fix with the
 * first usable one and, once the distance passes the configured threshold, asks on the UI thread
 * whether to stop waiting. Stopping, either by the button or by the dialog's Yes, cancels the
 * ticker, detaches the listener, stores the total seconds in the job as extra waiting and clears
 * its started flag. Job state is read from and written to the shared ClientData job.
 */
package co.velrezo.mobile.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.CMSApplication;
import co.velrezo.mobile.R;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.Job;
import co.velrezo.mobile.data.PDASettings;
import co.velrezo.mobile.locationpoller.ICmsLocationProvider;
import co.velrezo.mobile.locationpoller.LocationPollerHelper;
import co.velrezo.mobile.locationpoller.LocationPollerResult;
import co.velrezo.mobile.locationpoller.OnLocationChangeListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WaitingTimeActivity extends Activity 
{		    
	private static final String TAG = "WaitingTimeActivity";
	private Button btnStopWaiting;
	private Button btnHide;
	private TextView tvWaitingTime;
	private Job currentJob;
	KeyguardManager.KeyguardLock kl; 
	PowerManager.WakeLock mWakeLock;
	MediaPlayer mediaPlayer;
	Vibrator vibrator;
	private int DialogNumber; 
	String operatorMessage;
	private String ErrorMessage;
	private AlertDialog JobAcceptanceDialog;
	JSONObject object=null;
	boolean isBinded = false;
	private ICmsLocationProvider objCmsLocationProvider;
	private Location lastLocation;
	private boolean isFirstLocation = true;
	private boolean showDialogtoStopWaiting = false;
	
	
	
	/**
	 * Fixes that are null or lie exactly at latitude 0 and longitude 0 are ignored. The first
	 * usable fix becomes the reference point, and in this class lastLocation is set only then, so
	 * every later fix is measured from that first position.
	 */
	private OnLocationChangeListener objOnLocationChangeListener = new OnLocationChangeListener(){
		
		@Override
		public void LocationChange(LocationPollerResult locationResult) {			
						
			Location objLocation = locationResult.getLocation();			
			if((objLocation == null) || (objLocation.getLatitude() == 0 && objLocation.getLongitude() ==0)){
				Log.d(TAG, "Location is null or Lat/Lng value is zero");
				return;
			}
			if(isFirstLocation){
				lastLocation = objLocation;
				isFirstLocation = false;
				return;
			}
			
			float meters = objLocation.distanceTo(lastLocation);
			
			// The showDialogtoStopWaiting flag keeps a second prompt from being queued while one
			// is open, and either dialog button resets it. For example, with a threshold of 100, a
			// fix 150 m from the reference raises dialog 3 if extra waiting is running.
			if(!showDialogtoStopWaiting && currentJob.is_IsExtraWaitingTimeStarted() &&
					(meters > PDASettings.get_DistanceChangedThreshold())){
				
				// showDialog must run on the UI thread, so the prompt is posted there rather than
				// shown from the callback directly.
				runOnUiThread(new Runnable(){
					
					@Override
					public void run() {
						// Setting this flag makes WaitingTimeMessage pick the position-change text
						// when dialog 3 is built.
						ClientData.setPositionChanged(true);
						showDialogtoStopWaiting = true;
						Log.d(TAG, "Stop Waiting Called...");
						showDialog(3);	
					}				
				});
			}				
					
		}
		
	};
	
	
	private Runnable mUpdateTimeTask = new Runnable() 
	{
        // Each tick redraws the clock and then reposts itself one second later on the uptime
        // clock. If setFareDetails throws, the repost is skipped and the clock stops updating.
        public void run() 
        {
            try {
            	setFareDetails();
                mHandler.postAtTime(this,SystemClock.uptimeMillis() + 1000);                    
            }
        	catch (Exception e) {
        		Log.e(TAG,e.getMessage()) ;  
        	}            	
        
        }
	};

	private Handler mHandler;
	
	/**
	 * The order matters: the total seconds are copied into extra waiting before the started flag
	 * is cleared, because setFareDetails reads the extra-waiting value only once the flag is
	 * false.
	 */
	private void stopWaitTime() 
	{		
		// the handler only exists while extra waiting time is running
		if(mHandler != null)
			mHandler.removeCallbacks(mUpdateTimeTask);			
		removeLocationChangeListener();
		currentJob.set_extraWaiting(currentJob.getTotalWaitingTimeInSec());
		currentJob.set_IsExtraWaitingTimeStarted(false);
	}
	
	private void addLocationChangeListener() {
		// The 5 second transmit interval is set on the provider before the listener is registered.
		objCmsLocationProvider.setLocationTransmitSecondsInterval(5);
		if(!objCmsLocationProvider.addListener(this, objOnLocationChangeListener)){
			Log.e(TAG, "Unable to add Listener to Location Provider");
		}
		
	}
	
	private void removeLocationChangeListener() {
		objCmsLocationProvider.removeListener(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wait_time_dialog);
		
		this.setTitle("");
		
		btnStopWaiting = (Button)findViewById(R.id.btnStopWaiting);
		btnHide = (Button)findViewById(R.id.btnHide);
		tvWaitingTime	= (TextView)findViewById(R.id.tvWaitingTime);					
		currentJob = ClientData.getCurrentJob();
		
		getIntent().setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);  
	
		// The ticker runs only while extra waiting is started. Its first tick comes after 100 ms
		// so the clock fills in almost at once.
		if(currentJob.is_IsExtraWaitingTimeStarted()) {
			mHandler = new Handler();
			mHandler.postDelayed(mUpdateTimeTask, 100);	
		}
		
		registeredUIEventHandlers();	
		
		objCmsLocationProvider = LocationPollerHelper.getCmsLocationProvider(this, objOnLocationChangeListener);
		if(objCmsLocationProvider == null){
			Log.e(TAG, "onCreate >> objCmsLocationProvider is null ");
		}
		addLocationChangeListener();
	}
	
	/**
	 * Three cases pick the shown seconds. If not started, with no saved extra and a positive wait,
	 * it uses the wait minutes. If not started with saved extra, it uses that extra, raised to the
	 * wait minutes when the total is below them. If started, it uses the total, raised to the wait
	 * minutes when below them. Each case scales to milliseconds first.
	 */
	private void setFareDetails() 
	{		
		long Totalseconds = 0;
		
		if(!currentJob.is_IsExtraWaitingTimeStarted() && currentJob.get_extraWaiting()==0 && currentJob.get_waitTime() * 60 > 0)
			Totalseconds = currentJob.get_waitTime() * 60 * 1000L;
		
		if(!currentJob.is_IsExtraWaitingTimeStarted() && currentJob.get_extraWaiting() > 0)
		{	
			Totalseconds = currentJob.get_extraWaiting();
			if(currentJob.getTotalWaitingTimeInSec() < (currentJob.get_waitTime() * 60))
				Totalseconds = (currentJob.get_waitTime()* 60);
			Totalseconds = Totalseconds * 1000;
		}
		
		if(currentJob.is_IsExtraWaitingTimeStarted())
		{	
			Totalseconds = currentJob.getTotalWaitingTimeInSec();	
			if(currentJob.getTotalWaitingTimeInSec() < (currentJob.get_waitTime() * 60))
			{	
				Totalseconds = currentJob.get_waitTime()* 60;
			}
			Totalseconds = Totalseconds * 1000;
		}
		// The value is turned back into seconds here. Example: a 5 minute wait with 200 s elapsed
		// while started gives 300, which is shown as "5:00"; 367 s gives 6 minutes and 7 seconds.
		Totalseconds = Totalseconds/1000;
		//Compute Waiting Time
		long minutes 	= (Totalseconds / 60);
		int  seconds 	= (int)Totalseconds % 60;
		// Seconds below ten get a leading zero, so 7 seconds shows as "6:07" and not "6:7".
		if(seconds<10)
			tvWaitingTime.setText(minutes + ":" + 0 + seconds );
		else
			tvWaitingTime.setText(minutes + ":" + seconds );
					
	}
	
	
	/**
	 * Stop saves the waiting time and closes the screen. Hide only detaches the listener and
	 * closes, leaving the job's started flag and extra-waiting value untouched.
	 */
	protected void registeredUIEventHandlers() 
	{		
		btnStopWaiting.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				stopWaitTime();		
				finish();				
			}
		});
		
		btnHide.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {		
				removeLocationChangeListener();
				finish();
			}
		});
	}
	

	
	
	/**
	 * Parses the text into the object field. On any failure it only logs, and object keeps its
	 * previous value; a top-level value that is not a JSON object is caught by the general
	 * handler.
	 */
	protected void createJSONObject(String jsonText)
	{
 	    try
 	    {
 	    	object = (JSONObject) new JSONTokener(jsonText).nextValue();
 	    	Log.v(TAG,"Length : " + object.length());	    	
 	    }
 	    catch(JSONException e)
 	    {	
 	    	Log.i(TAG, e.getStackTrace().toString());		    	
 	    }
 	    catch(Exception ex)
 	    {
 	    	Log.i(TAG,"Error in reading JSON");		 	    	
 	    }
 	 } 	
	
	/**
	 * Id 0 is an error box showing ErrorMessage that closes the screen on accept. Id 2 is a
	 * progress spinner that cannot be cancelled. Id 3 is the stop-waiting prompt. Any other id
	 * returns null.
	 */
	@Override
    protected Dialog onCreateDialog(int id) 
	{
        switch (id) 
        {
	        case 0:
	        	
	            return  new AlertDialog.Builder(WaitingTimeActivity.this)
	            .setIcon(R.drawable.alert_dialog_icon)
	            .setTitle(R.string.error)
	            .setMessage(ErrorMessage)
	            .setPositiveButton(getString(R.string.Accept), new DialogInterface.OnClickListener() 
	            {
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                	finish();	                	
	                }
	            })	            
	            .create();
		       
	        case 2:		      
		        ProgressDialog progressDialog;
		        progressDialog = new ProgressDialog(this);
		        progressDialog.setMessage(getString(R.string.jobLoading));
		        progressDialog.setIndeterminate(true);
		        progressDialog.setCancelable(false);
		        return progressDialog;
	        case 3:  			
		       	 return new AlertDialog.Builder(WaitingTimeActivity.this)
		    	 .setIcon(R.drawable.ic_dialog_info)
		    	 .setTitle("Stop Waiting Time")
		    	 .setCancelable(false)
		    	 .setMessage(WaitingTimeMessage())
		    	 .setPositiveButton(getString(R.string.Yes),new DialogInterface.OnClickListener() {
		    		 public void onClick(DialogInterface dialog, int which) { 
		    			 stopWaitTime();
		    			 dialog.dismiss();
		    			 // Removing the cached dialog makes the next showDialog(3) rebuild it, so
		    			 // WaitingTimeMessage is read again instead of reusing the old text.
		    			 removeDialog(3);
		    			 showDialogtoStopWaiting = false;
		    			 finish();
		             }
		         })
		    	 .setNegativeButton(getString(R.string.No),new DialogInterface.OnClickListener() {
		    		 public void onClick(DialogInterface dialog, int which) { 
		    			 dialog.dismiss();
		    			 removeDialog(3);
		    			 showDialogtoStopWaiting = false;
		             }
		         })		         
		         .create();        	
        } 	        
        return null;
    }
	 
	/**
	 * The text depends on the shared position-changed flag, which the location listener sets
	 * before raising dialog 3.
	 */
	protected String WaitingTimeMessage() 
	{		
		if(ClientData.isPositionChanged()) 
			return getText(R.string.waiting_message_position_change).toString(); 
		else 
			return getText(R.string.waiting_message_default).toString(); 
	}

	@Override
    protected void onStart() 
 	{		
        super.onStart();   
        Log.v(TAG, "onStart");
        // The provider reference is fetched again each time the screen becomes visible; the
        // listener itself is registered in onCreate.
        objCmsLocationProvider = LocationPollerHelper.getCmsLocationProvider(this, objOnLocationChangeListener);
        if(objCmsLocationProvider == null){
			Log.e(TAG, "onStart >> objCmsLocationProvider is null ");
		}
    }
    
    @Override
 	protected void onPause() 
 	{  
    	// The activity name is recorded in CMSApplication on every pause and removed again in
    	// onDestroy.
    	CMSApplication.setCurrentAcitvityName(this.getClass().getName());
    	super.onPause();
    	
 	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();		
		Log.v(TAG,"onStop()");
		// Leaving the screen dismisses JobAcceptanceDialog if one is held, so it does not outlive
		// the visible activity.
		closeDialog();
		
	}
	@Override
	protected void onDestroy() 
	{
		// the ticker reposts itself, so it is stopped with the screen
		if(mHandler != null)
			mHandler.removeCallbacks(mUpdateTimeTask);
		removeLocationChangeListener();
		CMSApplication.removeCurrentAcitvityName(this.getClass().getName());
		super.onDestroy();
		Log.v(TAG,"onDestroy()");
		
	}
	

	
	private void closeDialog() 
	{
		if(JobAcceptanceDialog != null)
		{
			JobAcceptanceDialog.dismiss();
			JobAcceptanceDialog = null;
		}		
	}
	
	/**
	 * The number is stored in a field and read later on the UI thread, so if a second call comes
	 * before the runnable runs, the latest number is the one used. Any open JobAcceptanceDialog is
	 * closed first.
	 */
	public void showAllertDialog(int nbr)
	{
		DialogNumber = nbr;		
		runOnUiThread(new Runnable(){
			public void run() 
			{
				try
				{					
					closeDialog();
					if(DialogNumber == 0)
					showDialog(0);
					if(DialogNumber == 1)
					showDialog(1);
					if(DialogNumber == 2)
					showDialog(2);
					
				}catch(Exception ex){
					Log.e(TAG, ex.toString());	
				}
			}            
        });
	}
	
	public void UpdateJobsStatus() 
	{
		runOnUiThread(new Runnable(){
			public void run() 
			{
				
			}            
        });
	}
}
