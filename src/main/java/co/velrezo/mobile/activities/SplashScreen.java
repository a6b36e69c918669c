/*
 * Shows a splash layout with the app's version name, fetches Firebase Remote Config with local
 * defaults, and then hands control to ForceUpdateChecker with this activity as the listener. An
 * update-needed callback shows a non-cancelable store dialog. Otherwise, the first time in the
 * process it shows a disclosure dialog and then asks for permissions in two stages: fine location
 * plus phone state under request code 1, and background location plus phone state under code 2
 * (only above Android P). Once they are granted, a named thread waits up to _splashTime ms and
 * opens CMSMainActivity. A later check in the same process instead reopens the activity
 * CMSApplication reports as current.
 */
package co.velrezo.mobile.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.CMSApplication;
import co.velrezo.mobile.R;
import co.velrezo.mobile.util.ForceUpdateChecker;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class SplashScreen extends Activity implements ForceUpdateChecker.OnUpdateNeededListener {

    /**
     * Used as the wait timeout in startApp's thread, so the splash lasts at most 2000 ms; a touch
     * can end it sooner.
     */
    protected int _splashTime = 2000; //time to display the splash screen in ms
    /**
     * Static, so it persists across instances of this activity within the process and picks the
     * relaunch path in updateNotNeeded instead of repeating the disclosure and permission flow.
     */
    private static boolean IsInitialized = false;
    private Thread splashTread;
    private static final String TAG = "SplashScreen";
    /**
     * Stays true after onUpdateNeeded, so onResume shows the update dialog again each time the
     * user comes back without updating.
     */
    private boolean isVersionUpdateRequired = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cms_intro_activity);
        getPackInfo();



        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        try {
            // The package info is needed only to build the default store URL below.
            final PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);

            //Map Firebase parameter keys to their defaults
            Map<String, Object> firebaseDefaultMap = new HashMap<>();
            firebaseDefaultMap.put("force_update_required", false);
            firebaseDefaultMap.put("force_update_current_version","1.0.0");
            firebaseDefaultMap.put("force_update_store_url","https://play.google.com/store/apps/details?id=" + pInfo.packageName);
            // These defaults are returned for any key that has no activated remote value, for
            // example force_update_required reads false offline.
            firebaseRemoteConfig.setDefaults(firebaseDefaultMap);

            // A minimum fetch interval of 0 seconds asks the server for fresh values instead of
            // reusing cached ones.
            firebaseRemoteConfig.fetch(0).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "remote config is fetched.");
                        // After config data is successfully fetched, it must be activated before newly fetched
                        // values are returned.
                        firebaseRemoteConfig.activateFetched();
                    }
                    // The check runs even when the fetch failed, in which case the checker reads
                    // the defaults or any values activated earlier.
                    ForceUpdateChecker.with(SplashScreen.this).onUpdateNeeded(SplashScreen.this).check();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Falls back to a fixed label when the exception has no message, so
                    // Crashlytics always gets a non-null log line.
                    String errmsg = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "FirebaseRemoteConfig.fetch()";
                    FirebaseCrashlytics.getInstance().log(errmsg);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            });

        } catch (PackageManager.NameNotFoundException e) {
            String errmsg = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "PackageManager.NameNotFoundException";
            FirebaseCrashlytics.getInstance().log(errmsg);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    private void redirectStore(String updateUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
        // NEW_TASK lets the store page open in its own task, separate from this app's back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // The codes 1 and 2 match the request codes sent from requestPermissions and from the
        // re-requests below.
        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // Above API 28, background location is a separate permission and is asked as a
                    // second stage under code 2; on older versions the two foreground grants are
                    // enough to start.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_PHONE_STATE},
                                2);
                    }else{
                        startApp();
                    }
                } else {

                    // A denial asks for the same pair again, so the flow keeps prompting until
                    // both are granted.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE},
                            1);
                }
                break;
            }

            case 2: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {

                    // Only the first result, background location, decides; the phone-state result
                    // in slot 1 is not read here.
                    startApp();
                } else {

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_PHONE_STATE},
                            2);
                }
                break;
            }
        }
    }

    public void startApp() {
        // Refreshes the version text before the delay.
        getPackInfo();

            final  Activity splashScreen = this;

        // The thread subclass waits on its own monitor, which is the same object onTouchEvent
        // notifies through splashTread.
        splashTread = new Thread() {
                @Override
                public void run() {
                    try {
                        try {
                            // With a debugger attached the delay is skipped entirely.
                            if (!Debug.isDebuggerConnected())
                                synchronized (this) {
                                    wait(_splashTime);
                                }

                        }catch (InterruptedException ex) {
                            String errmsg = ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "!Debug.isDebuggerConnected()";
                            FirebaseCrashlytics.getInstance().log(errmsg);
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }finally {
                        // Runs in finally, so navigation happens whether the wait timed out, was
                        // woken by a touch, or was interrupted.
                        IsInitialized=true;

                        Intent intent = new Intent();
                        intent.setClass(splashScreen, CMSMainActivity.class);
                        startActivity(intent);
                        // Finishing removes the splash from the back stack, so Back from the main
                        // screen does not return here.
                        SplashScreen.this.finish();
                    }
                }
            };
            splashTread.setName("SplashScreen");
            splashTread.start();
    }

    private void launchCurrentActivity() {

        Intent nextActivity = null;
        try {
            // The class is resolved by name through reflection; any failure, including a missing
            // class, goes to the catch and opens CMSMainActivity instead.
            Class activityClass = Class.forName(CMSApplication.getCurrentAcitvityName());
            // A saved JobDetailsActivity is replaced by JobsActivity, so a relaunch lands on the
            // job list rather than on a details screen.
            if(CMSApplication.getCurrentAcitvityName().equals("co.velrezo.mobile.activities.JobDetailsActivity")) {
                nextActivity = new Intent(this, JobsActivity.class);
            }
            else
                nextActivity = new Intent(this, activityClass);

        }catch (Exception e)
        {
            nextActivity = new Intent(this, CMSMainActivity.class);
            Log.e(TAG, "launchCurrentActivity", e);
            String errmsg = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "launchCurrentActivity";
            FirebaseCrashlytics.getInstance().log(errmsg);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        nextActivity.addFlags( Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(nextActivity);
        this.finish();

    }





    private void getPackInfo() {
        // Stays empty if the lookup fails, leaving the version label blank rather than stale.
        String curVersionName = "";
        try {

            curVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            String errmsg = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "getPackInfo()";
            FirebaseCrashlytics.getInstance().log(errmsg);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Requires setContentView to have run first, as it does in onCreate before the first call.
        TextView packageinfo = findViewById(R.id.txtPackageInfo);

        packageinfo.setText(curVersionName);

    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    protected void onResume() {

        super.onResume();
        if(isVersionUpdateRequired)
        {
            // Uses a fixed store URL for this package rather than the URL passed to
            // onUpdateNeeded.
            final String appPackageName = "co.velrezo.mobile";
            final String url = "https://play.google.com/store/apps/details?id=" + appPackageName;

            showUpdateDialog(url);
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "Destroy");
    }

    /*
        Wake the splash thread early when the screen is touched
    */
    public boolean onTouchEvent(MotionEvent evt) {

        // Only ACTION_DOWN wakes the thread, and before startApp runs splashTread is null, so
        // touches during the dialogs do nothing.
        if(evt.getAction() == MotionEvent.ACTION_DOWN) {
            if(splashTread != null)
            {
                synchronized (splashTread) {
                    splashTread.notifyAll();
                }
            }
        }
        // Returning true consumes every touch event reaching the activity.
        return true;
    }

    public void showUpdateDialog(String updateUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(getString(R.string.title_dialog_update_required))
                .setCancelable(false)
                .setMessage(getString(R.string.msg_app_outdated))
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        redirectStore(updateUrl);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onUpdateNeeded(@Nullable String updateUrl) {
        // Recorded before the dialog is shown, so onResume can show it again after a pause.
        isVersionUpdateRequired = true;

        showUpdateDialog(updateUrl);

    }

    @Override
    public void updateNotNeeded() {
        // A relaunch in the same process skips the disclosure and permissions and reopens the last
        // activity directly.
        if(IsInitialized)
            launchCurrentActivity();
        else {
            // Set before the dialog, so a second check in this process takes the relaunch branch
            // even if permissions were never granted.
            IsInitialized = true;
            Log.d(TAG, "Splash Screen Started");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setTitle(getString(R.string.title_permission_disclousre))
                    .setCancelable(false)
                    .setMessage(getString(R.string.msg_permission_disclousre))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Permissions are requested only after the user accepts the disclosure
                            // dialog.
                            requestPermissions();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void requestPermissions() {
           // Stage one runs if either foreground permission is missing, for example location
           // granted but phone state denied still asks for both under code 1.
           if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    ||  (ContextCompat.checkSelfPermission(this,
                   Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            ) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE},
                        1);
            } else {
                // With foreground permissions held, background location is requested only above
                // API 28 and only if it is still missing; otherwise the splash delay starts
                // immediately.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION)!= PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_PHONE_STATE},
                            2);
                else
                    startApp();
            }
    }


}
