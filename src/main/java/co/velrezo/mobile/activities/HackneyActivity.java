/*
 * Runs a street-hail taxi meter: the bound network service fetches the vehicle's rates, the server
 * creates the job, and location fixes then add travelled miles to it while the fare on screen is
 * redrawn. The nested callback class routes server replies back into the activity, and the meter
 * button gets its click handler only once that service binding connects. Completion passes through
 * the waiting-time rule, payment and signature screens, a server status update and an optional
 * printed receipt. Job state is saved to preferences and a private file on each fare refresh, so a
 * recreated screen resumes the meter.
 */
package co.velrezo.mobile.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.velrezo.cms_common.NotificationHelper;
import co.velrezo.cms_common.logcat.Log;
import co.velrezo.cms_common.util.DateUtil;
import co.velrezo.cms_common.util.PrinterSettingUtil;
import co.velrezo.cms_common.util.UIHelper;
import co.velrezo.mobile.AbstractSocketCallback;
import co.velrezo.mobile.CMSApplication;
import co.velrezo.mobile.R;
import co.velrezo.mobile.SocketOperationMessage;
import co.velrezo.mobile.SocketOperations;
import co.velrezo.mobile.activities.map.MapHelper;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.Job;
import co.velrezo.mobile.data.JobStatus;
import co.velrezo.mobile.data.MessageBoxParameters;
import co.velrezo.mobile.data.PDASettings;
import co.velrezo.mobile.locationpoller.ICmsLocationProvider;
import co.velrezo.mobile.locationpoller.LocationPollerHelper;
import co.velrezo.mobile.locationpoller.LocationPollerResult;
import co.velrezo.mobile.locationpoller.OnLocationChangeListener;
import co.velrezo.mobile.services.AutomateWaitingTime;
import co.velrezo.mobile.services.NetworkService;
import co.dorvalin.cmsmobile.zebra.IPrintCallback;
import co.dorvalin.cmsmobile.zebra.ReportConfiguration;
import co.dorvalin.cmsmobile.zebra.ReportDetail;
import co.dorvalin.cmsmobile.zebra.reports.JobReceiptPrint;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("NewApi")
public class HackneyActivity extends AppCompatActivity {

    /**
     * Name of the private preferences file that holds the job's state bundle, Base64-encoded under
     * the key "parcel"; saveBundleToPreferences writes it, restoreBundleFromPreferences reads it
     * and removeFileOfSavedJob clears it.
     */
    private static final String PREFS_SAVED_HACKNEY_JOB = "SavedHackneyJobBundle";
    private static final String TAG = "HackneyActivity";
    private Button btnShowWaitTimeDialog;
    /**
     * Filled by createJSONObject; when parsing fails it keeps whatever value it held before.
     */
    JSONObject object = null;
    private TextView tvLableMiles, tvMilesOrKilloMeters;
    /**
     * Service connection and socket callback, created in onCreate and set to null in onDestroy;
     * background threads check it for null before using its service binder.
     */
    private HackneyState hackneyState;
    /**
     * Drives the one-second waiting-time tick. A new Handler is made each time the waiting display
     * starts, so it is null until the first start and callers test it before removing callbacks.
     */
    private Handler mHandler;
    Vibrator vibrator;
    private LinearLayout waitTimeLayout;
    private TextView tvWaitTime, tvPounds, tvpennies;
    private Button btnStartStopMeter, btnCurrency, btnUpdatePrice;
    private boolean _vehicleInitialized;
    private AlertDialog JobAcceptanceDialog;
    private String StatusUpdated;
    String operatorMessage;
    /**
     * Anchor that movement is measured from. It moves only when a fix counts as travel, so several
     * small drifts are each measured against the same point until one passes the threshold.
     * Completion sends its coordinates as the drop-off, and stopping the meter is refused while it
     * is null.
     */
    private Location lastLocation;
    /**
     * While true, the next valid fix only becomes the anchor and adds no distance; start, resume
     * and registeredUIEventHandlers set it again so a gap between sessions is never charged as
     * travel.
     */
    private boolean isFirstLocation = true;
    private Job currentJob;
    private String txtFare;
    /**
     * "0.00" always shows two decimals with a leading digit, so 3.5 miles prints as 3.50.
     */
    DecimalFormat distanceFormat = new DecimalFormat("0.00");
    /**
     * ".00" drops the leading zero, so a pennies part of 0.46 prints as ".46" and sits right after
     * the pounds view, giving 12 and .46 side by side.
     */
    DecimalFormat penniesFormat = new DecimalFormat(".00");
    private String _VehicleDescription = "";
    /**
     * Rates from the server reply, static so every instance of this screen shares them; they are
     * also copied into the job's state bundle so they survive a process restart.
     */
    private static double _MinFare, _MinMileage, _MileageRate, _WaitRate;
    private static double _PeakTimeMinFare, _PeakTimeMinMileage, _PeakTimeMileageRate, _PeakTimeWaitRate;
    /**
     * Defaults to true when the reply omits it; when false, setVechicleDetails negates the holiday
     * price so the charge lowers the fare.
     */
    private boolean _HolidayChargesIsIncreased = true;
    /**
     * A type of 2 makes holidayCharges multiply the price by the running total; any other type
     * uses the price as a flat amount.
     */
    private static double _HolidayChargesPrice, _HolidayChargesType;
    /**
     * Peak windows as "HH:MM" text; IsPeakTime skips any pair where either string is not exactly
     * five characters, which includes the empty default.
     */
    private static String _PeakTimeStart1 = "", _PeakTimeEnd1 = "";
    private static String _PeakTimeStart2 = "", _PeakTimeEnd2 = "";
    private static String _PeakTimeStart3 = "", _PeakTimeEnd3 = "";
    private static String _PeakTimeStart4 = "", _PeakTimeEnd4 = "";
    public int destinationNo = 1;
    /**
     * Cleared while metering so onBackPressed ignores the back key; set to true again when
     * metering ends.
     */
    private boolean backButtonEnabled = true;
    /**
     * OnBoard marks a running meter: the waiting menu and showFareDetailsOnComplete act only in
     * that state.
     */
    private JobStatus currentJobStatus;
    /**
     * Main-thread handler used only to post and cancel onDialogTimeout.
     */
    private Handler handler;
    /**
     * isBinded records whether bindService succeeded so doUnbind only unbinds a real binding;
     * isListenerAdded stops restoreJobStatefromBundle from registering the location listener a
     * second time.
     */
    boolean isBinded = false, isListenerAdded = false;
    /**
     * Toggles between the start and stop meaning of the meter button; dialog 2 reads it when built
     * to choose between starting a job and completing one.
     */
    boolean isMeterStarted = false;
    /**
     * Inverse of the automatic waiting setting. In automatic mode the waiting service is started
     * after job creation and the wait button is hidden; in manual mode waiting is run from the
     * menu and movement can end it.
     */
    private boolean isManualWaitTimeEnabled;
    /**
     * The progress dialog made for id 7, kept so setVechicleDetails can change its text after the
     * rates arrive; null until that dialog has been created.
     */
    private ProgressDialog vehicleInfoStartHackney;
    private ScrollView scrollView1;
    private ICmsLocationProvider objCmsLocationProvider;
    boolean isOrientationLandscape = false;
    /**
     * Request codes matched in onActivityResult; each child screen's result moves the completion
     * chain one step on.
     */
    private final int FARE_DETAILS_ACTIVITY = 1;
    private final int CREDIT_CARD_ACTIVITY = 2;
    private final int SIGNATURE_ACTIVITY = 3;

    /**
     * isLocationChangeStarted is true while the listener is registered.
     * isLocationChangeStartedByWT marks a listener added by onResume only to notice movement
     * during manual waiting, so the paths that end waiting remove it again.
     * showDialogtoStopWaiting arms the one-shot stop of waiting on the next counted move.
     */
    private boolean isLocationChangeStarted = false;
    private boolean isLocationChangeStartedByWT = false;
    private boolean showDialogtoStopWaiting = false;
    /**
     * Receives each fix from the location provider; view changes below are posted to the UI
     * thread. A fix counts as travel only when it lies farther than the distance threshold from
     * the anchor; it then adds its distance in miles to the job and refreshes the fare.
     */
    private OnLocationChangeListener objOnLocationChangeListener = new OnLocationChangeListener() {

        @Override
        public void LocationChange(LocationPollerResult locationPollerResult) {
            Location location = locationPollerResult.getLocation();
            try {
                // A fix at exactly 0,0 is treated as no fix; clearing the position flag lets the
                // waiting menu count the vehicle as stationary.
                if (location == null || (location.getLatitude() == 0 && location.getLongitude() == 0)) {
                    ClientData.setPositionChanged(false);
                    Log.d(TAG, "Location is null or Lat/Lng value is zero");
                    return;
                }

                // The null test also covers a restored state that carried no anchor.
                if (isFirstLocation || lastLocation == null) {
                    Log.d(TAG, "This is first Location setting last Location to current location.");
                    lastLocation = location;
                    isFirstLocation = false;
                    return;
                }
                // Location.distanceTo returns metres. With a threshold of, say, 20, a 15 m hop is
                // ignored and leaves the anchor in place, and a later fix 25 m from that anchor
                // adds the full 25 m.
                double currentDistanceDifference = location.distanceTo(lastLocation);
                Log.d(TAG, "Distance change threshold is : " + PDASettings.get_DistanceChangedThreshold());

                Log.d(TAG, "Current distance difference is : " + currentDistanceDifference);

                // When currentJob has been cleared this line throws NullPointerException, which
                // the catch at the end only logs, so fixes after a job ends add nothing.
                boolean isHackneyJob = currentJob.get_jobType() != null && currentJob.get_jobType().trim().contains("Hackney");
                if (isHackneyJob || currentJob.is_DriveAsDirected()) {
                    if (currentDistanceDifference > PDASettings.get_DistanceChangedThreshold()) {
                        Log.d(TAG, "Location Changed");
                        lastLocation = location;
                        ClientData.setPositionChanged(true);
                        // metres to miles
                        currentJob.setTotalMobileDistance(currentJob.getTotalMobileDistance()
                                + (currentDistanceDifference / PDASettings.METERS_IN_MILE));
                        // setFare persists the job on this thread before posting the redraw, so
                        // every counted move is saved.
                        setFare();
                        // This is armed after the stop-waiting dialog is answered, or on resume in
                        // manual mode. The first real movement while waiting still runs goes
                        // through stopWaitingOnUIThread() once, and the flag is cleared so it does
                        // not repeat.
                        if (showDialogtoStopWaiting) {
                            // Acts only if waiting is still running when the move arrives; if the
                            // driver already stopped it, the flag stays armed for the next waiting
                            // period.
                            if (currentJob.is_IsExtraWaitingTimeStarted()) {
                                showDialogtoStopWaiting = false;
                                Log.d(TAG, "Stop Waiting Called...");
                                stopWaitingOnUIThread();
                            }
                        }
                    } else {
                        // Below the threshold the vehicle counts as stationary; the menu is
                        // rebuilt on the UI thread because onPrepareOptionsMenu offers waiting
                        // only when no position change is flagged.
                        ClientData.setPositionChanged(false);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                invalidateOptionsMenu();
                            }
                        });
                    }
                }
            } catch (NullPointerException npe) {
                Log.e(TAG, npe.getMessage());
            }
        }
    };
    /**
     * Redraws the waiting clock and reposts itself one second later. The repost sits inside the
     * try, so an exception from setFareDetails ends the ticking until the display is started
     * again.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            try {
                setFareDetails();
                mHandler.postAtTime(this, SystemClock.uptimeMillis() + 1000);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
        }
    };

    /**
     * Posted 30 seconds after a resume or after completion begins; it closes the non-cancelable
     * progress dialog 6 and frees the orientation lock so a stalled server call cannot leave the
     * screen blocked. dismissDialog throws IllegalArgumentException when dialog 6 was never shown,
     * which is ignored.
     */
    private Runnable onDialogTimeout = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        dismissDialog(6);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    } catch (IllegalArgumentException iea) {
                    }
                }
            });
        }
    };

    MediaPlayer mediaPlayer;

    /**
     * Called once a newly created job has become current. Non-hackney jobs get no listener and
     * only lose their extra waiting unless still Assigned. A hackney job starts from zero
     * distance, keeps its waiting only if already OnBoard, and has the back key blocked and the
     * listener added with a fresh anchor.
     */
    private void StartAutoFareCalculation() {
        Log.d(TAG, "Hackney StartAutoFareCalculation() Called!");
        if (currentJob.get_jobType() == null || !currentJob.get_jobType().trim().contains("Hackney"))
        {
            if (currentJobStatus != JobStatus.Assigned)
                currentJob.set_extraWaiting(0);
            return;
        }

        backButtonEnabled = false;
        currentJob.setTotalMobileDistance(0);
        //if meter is not started.
        if (currentJobStatus != JobStatus.OnBoard)
            currentJob.set_extraWaiting(0);
        ClientData.setPositionChanged(false);
        isFirstLocation = true;
        addLocationChangeListener();
    }

    /**
     * Like StartAutoFareCalculation but keeps the job's distance and waiting, for a screen that
     * comes back to a meter already running.
     */
    private void resumeAutoFareCalculation() {
        Log.d(TAG, "Hackney resumeAutoFareCalculation() Called!");
        if (currentJob.get_jobType() == null || !currentJob.get_jobType().trim().contains("Hackney"))
            return;

        backButtonEnabled = false;
        ClientData.setPositionChanged(false);
        isFirstLocation = true;
        addLocationChangeListener();
    }

    /**
     * Sets a two-second transmit interval on the provider before adding the listener and restarts
     * its timer; the flags are set even when adding fails, which is only logged.
     */
    private void addLocationChangeListener() {
        Log.d(TAG, "In addLocationChangeListener");
        isListenerAdded = true;
        ClientData.setPositionChanged(false);
        isLocationChangeStarted = true;
        objCmsLocationProvider.setLocationTransmitSecondsInterval(2);
        if (!objCmsLocationProvider.addListener(this, objOnLocationChangeListener)) {
            Log.e(TAG, "Unable to add Listener to Location Provider");
        }

        objCmsLocationProvider.resetTimer();
    }

    /**
     * setDefault restores the provider settings that addLocationChangeListener changed, before the
     * listener is removed.
     */
    private void removeLocationChangeListener() {
        Log.d(TAG, "In removeLocationChangeListener");
        objCmsLocationProvider.setDefault();
        objCmsLocationProvider.removeListener(this);
        isLocationChangeStarted = false;
        ClientData.setPositionChanged(false);
        isListenerAdded = false;
    }

    /**
     * Ends metering for the current job: stops waiting, removes the listener, zeroes distance,
     * drops the job here and in ClientData, and resets the display. It is also reached from socket
     * and print callbacks, so view work is posted to the UI thread. The closing getCurrentJob
     * picks up the next job in ClientData and finishes this screen if that job is not a hackney
     * job.
     */
    private void StopAutoFareCalculation() {
        Log.d(TAG, "StopAutoFareCalculation");
        //if current job is hackney; a job queue update from the server has already cleared it
        if (currentJob != null && (currentJob.get_jobType() == null || !currentJob.get_jobType().trim().contains("Hackney")))
        {
            return;
        }

        backButtonEnabled = true;
        if (currentJob != null && currentJob.is_IsExtraWaitingTimeStarted()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopWaitTime(); // stop waiting time if job completed while waiting time started
                }
            });
        }
        removeLocationChangeListener();
        if (currentJob != null)
            currentJob.setTotalMobileDistance(0);
        currentJob = null;
        ClientData.setPositionChanged(false);
        ClientData.finishCurrentJob();
        isMeterStarted = false;

        // The forced flag chooses between a normal finish, with a success toast and dialog 6
        // closed along with its timeout, and a server-forced finish that only clears; it is reset
        // here so the next completion shows its toast again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!IsJobStatusChangedForcefully) {
                    Toast.makeText(HackneyActivity.this, getText(R.string.job_completed_successfully), Toast.LENGTH_LONG).show();
                    clear();
                    try {
                        dismissDialog(6);
                        handler.removeCallbacks(onDialogTimeout);
                    } catch (IllegalArgumentException e) {

                    }
                } else {
                    IsJobStatusChangedForcefully = false;
                    clear();
                }

                btnStartStopMeter.setText(R.string.Start_Meter);
                invalidateOptionsMenu();
                SetUpdatePriceVisibility();
            }
        });
        // May call finish() when the next job in ClientData is not a hackney job.
        getCurrentJob(false);
    }


    /**
     * Resets pounds to 0, pennies to ".00" and distance to "0.00", then reapplies the update-price
     * button rule.
     */
    private void clear() {
        Log.d(TAG, "Hackney clear() Called!");
        tvPounds.setText("0");
        if (isOrientationLandscape)
            tvpennies.setText(penniesFormat.format(0));
        else
            tvpennies.setText(penniesFormat.format(0));
        tvMilesOrKilloMeters.setText(distanceFormat.format(0));
        tvPounds.invalidate();
        tvpennies.invalidate();
        tvMilesOrKilloMeters.invalidate();
        btnStartStopMeter.invalidate();
        SetUpdatePriceVisibility();
    }

    /**
     * Saves the job on the calling thread, then redraws on the UI thread. It also closes progress
     * dialog 7, so the first fare refresh after job creation ends the vehicle-info wait.
     */
    private void setFare() {
        Log.i(TAG, "Hackney SetFare() Called!");
        if (currentJob != null) {
            save(getApplicationContext());
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        try {
                            dismissDialog(7);
                        } catch (IllegalArgumentException e) {

                        }
                        invalidateOptionsMenu();
                        // totalFare already rounds to two places: for 12.46, txtFare is "12.46",
                        // pounds show 12, and 12.46 - 12 leaves a value a hair above 0.46 that
                        // round brings back to 0.46, printed as ".46".
                        double roundedPrice = totalFare();
                        txtFare = String.format("%.2f", roundedPrice);
                        int intVal = (int) roundedPrice;
                        tvPounds.setText(String.valueOf(intVal));
                        if (isOrientationLandscape)
                            tvpennies.setText(penniesFormat.format(ClientData.round((totalFare() - intVal), 2)));
                        else
                            tvpennies.setText(penniesFormat.format(ClientData.round((totalFare() - intVal), 2)));

                        tvMilesOrKilloMeters.setText(distanceFormat.format(currentJob.getTotalMiles()));
                        tvPounds.invalidate();
                        tvpennies.invalidate();
                        tvMilesOrKilloMeters.invalidate();
                        scrollView1.invalidate();
                    } catch (NullPointerException npe) {
                        Log.e(TAG, "Hackney SetFare()-->" + npe.getMessage());
                    }
                }
            });
        }
        Log.d(TAG, "Hackney SetFare() Completed!");
    }

    //!
    //! This method is used to set all Windows Flags
    //!
    private void setWindows() {
        // Passing the same bits as value and mask turns all four flags on and leaves other window
        // flags untouched.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.hackney_menu, menu);
        return true;
    }

    /**
     * Rebuilt after each invalidateOptionsMenu call; every enabled state here is derived from
     * current fields, so a change elsewhere needs invalidateOptionsMenu before it shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem itemRoute = menu.findItem(R.id.itemRoute);
        MenuItem itemAddExtraCharges = menu.findItem(R.id.itemAddExtraCharges);
        MenuItem mnuWaitingTime = menu.findItem(R.id.itemWaitingTime);
        MenuItem itemStartWaitingTime = menu.findItem(R.id.itemStartWaitingTime);
        MenuItem itemStopWaitingTime = menu.findItem(R.id.itemStopWaitingTime);


        MenuItem mnuFareDetails = menu.findItem(R.id.itemFareDetails);
        if (currentJob != null)
            mnuFareDetails.setEnabled(true);
        else
            mnuFareDetails.setEnabled(false);

        if (currentJob != null && PDASettings.getExtraChargeLimitForDriver() != 0) {
            itemAddExtraCharges.setEnabled(true);
        } else {
            itemAddExtraCharges.setEnabled(false);
        }
        if (PDASettings.is_TomTomEnabled())
            itemRoute.setEnabled(true);
        else
            itemRoute.setEnabled(false);


        // Waiting can be started or stopped by hand only when all five hold: waiting on the device
        // is allowed, the job is OnBoard, the last fix was below the threshold, the meter runs and
        // waiting is in manual mode.
        if (PDASettings.is_WaitTimeonPDAAllowed() && currentJobStatus == JobStatus.OnBoard && !ClientData.isPositionChanged() && isMeterStarted == true && isManualWaitTimeEnabled == true) {
            mnuWaitingTime.setEnabled(true);
            mnuWaitingTime.setVisible(true);

            if (currentJob != null) {
                // The icon and the two sub-items follow the job's waiting flag, so exactly one of
                // start and stop is enabled.
                if (currentJob.is_IsExtraWaitingTimeStarted()) {
                    mnuWaitingTime.setIcon(this.getResources().getDrawable(R.drawable.ic_actionbar_stop_waiting));
                    itemStartWaitingTime.setEnabled(false);
                    itemStopWaitingTime.setEnabled(true);
                } else {
                    mnuWaitingTime.setIcon(this.getResources().getDrawable(R.drawable.ic_actionbar_start_waiting));

                    itemStopWaitingTime.setEnabled(false);
                    itemStartWaitingTime.setEnabled(true);
                }
            } else {
                mnuWaitingTime.setIcon(this.getResources().getDrawable(R.drawable.ic_actionbar_start_waiting_disabled));
                itemStopWaitingTime.setEnabled(false);
                itemStartWaitingTime.setEnabled(true);
                mnuWaitingTime.setEnabled(false);
            }
        } else {
            mnuWaitingTime.setEnabled(false);
            mnuWaitingTime.setIcon(this.getResources().getDrawable(R.drawable.ic_actionbar_start_waiting_disabled));
        }

        return true;
    }

    /**
     * Marks waiting as running with the current wall-clock time in milliseconds as its start,
     * opens the waiting screen and persists the job so a restart keeps the running wait.
     */
    private void startWaiting() {

        long currentTimeInMiliSec = System.currentTimeMillis();
        currentJob.set_IsExtraWaitingTimeStarted(true);
        currentJob.set_startExtraWaitingTime(currentTimeInMiliSec);
        invalidateOptionsMenu();
        Intent intent = new Intent(this, WaitingTimeActivity.class);
        startActivity(intent);
        save(getApplicationContext());
    }

    /**
     * Must run on the UI thread because it touches views. It stops the clock, removes a listener
     * added only for waiting, folds the elapsed waiting seconds into the job's extra waiting,
     * clears the running flag and redraws the fare.
     */
    private void stopWaitTime() {
        if (currentJob != null && currentJob.is_IsExtraWaitingTimeStarted()) {
            mHandler.removeCallbacks(mUpdateTimeTask);
            waitTimeLayout.setVisibility(View.GONE);
        }

        if (isLocationChangeStartedByWT) {
            isLocationChangeStartedByWT = false;
            removeLocationChangeListener();
        }
        if (currentJob != null) {
            // extraWaiting holds seconds; setFareDetails multiplies it by 1000 when showing a
            // stopped wait.
            currentJob.set_extraWaiting(currentJob.getTotalWaitingTimeInSec());
            currentJob.set_IsExtraWaitingTimeStarted(false);
        }
        invalidateOptionsMenu();

        setFare();

        tvPounds.invalidate();
        tvpennies.invalidate();
        tvMilesOrKilloMeters.invalidate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemChat:
                startActivity(new Intent(HackneyActivity.this, MessengerActivity.class));
                break;
            case R.id.itemFareDetails:
                Log.d(TAG, "Item Fare Details");
                Intent intent = new Intent(this, FareDetailsActivity.class);
                intent.putExtra("isJobCompleted", false);
                startActivity(intent);
                break;
            case R.id.itemAddExtraCharges:
                Log.d(TAG, "Item Add Extra Charges");
                startActivity(new Intent(this, AddExtraChargesActivity.class));
                break;
            case R.id.itemWaitingTime:
                break;
            case R.id.itemStartWaitingTime:
                startWaiting();
                break;
            case R.id.itemStopWaitingTime:
                stopWaitTime();
                break;
            case R.id.itemRoute:
                showRoute();
                break;
        }
        return true;
    }

    private void showRoute() {
        Log.d(TAG, "Show Route");
        if (MapHelper.showMap(this, getClass().getName()) == false)
            Toast.makeText(this, getText(R.string.not_implemented), Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onBackPressed() {
        //disable back button after picking up customer
        Log.d(TAG, "onBackPressed Called");
        // While metering the key does nothing; otherwise the main screen is brought to the front
        // and this one is finished.
        if (backButtonEnabled) {
            Intent intent = new Intent(this, CMSMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Called from HackneyState.onServiceConnected, so the meter button has no click handler until
     * the network service is bound. A job that already exists when binding completes, as after a
     * restore, is taken to be on board and its meter is resumed without resetting distance.
     */
    protected void registeredUIEventHandlers() {
        Log.d(TAG, "Hackney registeredUIEventHandlers() Called!");

        if (currentJob != null && !isMeterStarted) {
            isMeterStarted = true;
            isFirstLocation = true;
            resumeAutoFareCalculation();
            btnStartStopMeter.setText(R.string.Stop_Meter);
            btnStartStopMeter.invalidate();
            currentJobStatus = JobStatus.OnBoard;
            invalidateOptionsMenu();
        }


        btnStartStopMeter.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Locks the current rotation so the confirmation dialog is not recreated
                // mid-answer; dialog 2's No button and the completion paths release it.
                setCurrentOrientation();

                // Both starting and stopping need a known position from ClientData.
                if (ClientData.getLocation() != null) {
                    //!
                    //!  Stop Meter
                    //!
                    if (isMeterStarted) {

                        // Completion sends lastLocation as the drop-off point, so the meter cannot
                        // be stopped before the listener has an anchor.
                        if (lastLocation == null) {
                            Toast.makeText(HackneyActivity.this, getString(R.string.hackney_gps_lock), Toast.LENGTH_LONG).show();
                        } else {
                            showDialog(2);
                            // In automatic waiting mode the waiting service is stopped here, when
                            // the confirmation opens, not when it is answered.
                            if (!isManualWaitTimeEnabled) {
                                stopWaitingService();
                            }
                        }
                    } else {
                        //!
                        //!  Start Meter
                        //!
                        showDialog(2);
                    }
                } else {
                    Toast.makeText(HackneyActivity.this, getString(R.string.Current_Location_Not_Available), Toast.LENGTH_LONG).show();
                }
            }
        });
        btnShowWaitTimeDialog.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Drops a listener added only for waiting, hides the waiting panel and opens the
                // waiting screen.
                if (isLocationChangeStartedByWT) {
                    isLocationChangeStartedByWT = false;
                    removeLocationChangeListener();
                }
                waitTimeLayout.setVisibility(View.GONE);

                Intent intent = new Intent(HackneyActivity.this, WaitingTimeActivity.class);
                startActivity(intent);


            }
        });
    }

    /**
     * Runs from the socket callback with the server's reply to the vehicle-details request. Absent
     * keys fall back to 0 or an empty string. If the rates pass the zero checks, the peak windows
     * are loaded when enabled and startHackneyJob asks the server to create the job; the failure
     * paths leave the meter stopped with its button disabled.
     */
    private void setVechicleDetails(String serviceResponse) {
        Log.i(TAG, "Hackney SetVechicleDetails() Called!");
        try {
            JSONTokener tokener = new JSONTokener(serviceResponse);

            JSONObject finalResult = (JSONObject) tokener.nextValue();

            // A reply without a boolean "success" throws JSONException, which the outer catch only
            // logs, leaving the button as it was.
            boolean success = finalResult.getBoolean("success");


            Log.d(TAG, "setVechicleDetails success : " + success);
            if (success) {
                try {
                    _MinFare = finalResult.has("V_DMF") ? finalResult.getDouble("V_DMF") : 0;
                    _MileageRate = finalResult.has("V_DRT") ? finalResult.getDouble("V_DRT") : 0;
                    _MinMileage = finalResult.has("V_DM") ? finalResult.getDouble("V_DM") : 0;
                    _WaitRate = finalResult.has("V_DW") ? finalResult.getDouble("V_DW") : 0;
                    _PeakTimeMinFare = finalResult.has("V_PDMF") ? finalResult.getDouble("V_PDMF") : 0;
                    _PeakTimeMileageRate = finalResult.has("V_PDRT") ? finalResult.getDouble("V_PDRT") : 0;
                    _PeakTimeMinMileage = finalResult.has("V_PDM") ? finalResult.getDouble("V_PDM") : 0;
                    _PeakTimeWaitRate = finalResult.has("V_PDW") ? finalResult.getDouble("V_PDW") : 0;

                    _VehicleDescription = finalResult.has("V_DEC") ? finalResult.getString("V_DEC") : "";
                    _HolidayChargesPrice = finalResult.has("Holiday_C_Price") ? finalResult.getDouble("Holiday_C_Price") : 0;
                    // getInt reads the type as a whole number, widened into the double field.
                    _HolidayChargesType = finalResult.has("Holiday_C_Type") ? finalResult.getInt("Holiday_C_Type") : 0;
                    _HolidayChargesIsIncreased = finalResult.has("Holiday_C_IsIncreased") ? finalResult.getBoolean("Holiday_C_IsIncreased") : true;
                    if (!_HolidayChargesIsIncreased)
                        _HolidayChargesPrice *= -1;

                    // a zero rate is reported to the driver through the catch block below
                    if (_MileageRate == 0) {
                        // throw (null) raises a NullPointerException, which the catch at the end
                        // of this try handles.
                        throw (null);
                    }
                    // With peak timing off the peak windows are not read, so the static fields
                    // keep whatever an earlier reply set.
                    if (PDASettings.is_PeakTimingEnabled()) {
                        if (_PeakTimeMileageRate == 0) {
                            throw (null);
                        }
                        _PeakTimeStart1 = finalResult.has("PT_ST1") ? finalResult.getString("PT_ST1") : "";
                        _PeakTimeEnd1 = finalResult.has("PT_ET1") ? finalResult.getString("PT_ET1") : "";
                        _PeakTimeStart2 = finalResult.has("PT_ST2") ? finalResult.getString("PT_ST2") : "";
                        _PeakTimeEnd2 = finalResult.has("PT_ET2") ? finalResult.getString("PT_ET2") : "";
                        _PeakTimeStart3 = finalResult.has("PT_ST3") ? finalResult.getString("PT_ST3") : "";
                        _PeakTimeEnd3 = finalResult.has("PT_ET3") ? finalResult.getString("PT_ET3") : "";
                        _PeakTimeStart4 = finalResult.has("PT_ST4") ? finalResult.getString("PT_ST4") : "";
                        _PeakTimeEnd4 = finalResult.has("PT_ET4") ? finalResult.getString("PT_ET4") : "";
                    }
                    _vehicleInitialized = true;

                    // Job creation runs on its own thread; the server's answer arrives through
                    // HackneyState as a CreateHackneyJob callback.
                    startHackneyJob();
                } catch (Exception e) {
                    Log.e(TAG, "JSON Error at SetVechicleDetails(): " + e.getMessage());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            isMeterStarted = false;
                            btnStartStopMeter.setEnabled(false);
                            btnStartStopMeter.setText(R.string.Start_Meter);
                            // The toast is chosen from the peak figures alone, so with peak timing
                            // on any zero among the peak minimum fare, rate or minimum mileage
                            // gives the peak message, even when the failure came from the base
                            // rate.
                            if (PDASettings.is_PeakTimingEnabled() && (_PeakTimeMinFare == 0 || _PeakTimeMileageRate == 0 || _PeakTimeMinMileage == 0))
                                Toast.makeText(
                                        HackneyActivity.this,
                                        getString(R.string.hackney_peak_time_vehicle_rates_error), Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(
                                        HackneyActivity.this,
                                        getString(R.string.hackney_vehicle_error), Toast.LENGTH_LONG).show();

                            btnStartStopMeter.invalidate();
                        }
                    });
                }
            } else {
                // The server answered without success, so the meter is reset and the driver is
                // told the server could not be reached.
                runOnUiThread(new Runnable() {
                    public void run() {
                        isMeterStarted = false;
                        btnStartStopMeter.setEnabled(false);
                        btnStartStopMeter.setText(R.string.Start_Meter);
                        Toast.makeText(HackneyActivity.this, getString(R.string.Unable_to_connect_server), Toast.LENGTH_LONG).show();
                        btnStartStopMeter.invalidate();
                    }
                });
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON Error at SetVechicleDetails(): " + e.getMessage());
        } finally {
            // Runs on every path, errors included, so dialog 7's text changes to the starting
            // message; if dialog 7 was never created the field is null and the resulting exception
            // is swallowed by the outer catch.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        invalidateOptionsMenu();


                        try {
                            vehicleInfoStartHackney.setMessage(getString(R.string.starting_hackney_job));
                        } catch (IllegalArgumentException iea) {
                        }
                    } catch (Exception ex) {

                    }

                }
            });
        }

    }

    /**
     * Starts the automatic waiting service; a failure to start it is only logged.
     */
    private void startWaitingService() {
        Intent intent = new Intent(this, AutomateWaitingTime.class);
        try {
            startService(intent);
        } catch (Exception exp) {
            Log.d("-------CMS service wait", exp.getMessage());
        }
    }

    private void stopWaitingService() {
        Intent intent = new Intent(this, AutomateWaitingTime.class);
        stopService(intent);
    }

    /**
     * Starts the completion chain for an on-board job by payment: a card already charged goes to
     * signature; payment on the device opens the card screen; account jobs, and card jobs with no
     * extra waiting not paid on the device, complete at once when a signature is already held and
     * otherwise ask for one; cash jobs go to fare details. Each screen's result is handled in
     * onActivityResult.
     */
    private void showFareDetailsOnComplete() {
        if (currentJobStatus == JobStatus.OnBoard) {
            if (currentJob.isCreditCardCharged())
                startActivityForResult(new Intent(this, SignatureActivity.class), SIGNATURE_ACTIVITY);
            else {
                if (currentJob.is_CCPayOnPDA())
                    startActivityForResult(new Intent(this, CreditCardActivity.class), CREDIT_CARD_ACTIVITY);


                if (currentJob.get_paymentType().equals("Account") ||
                        (currentJob.get_paymentType().equals("Credit Card") && currentJob.get_extraWaiting() == 0 && !currentJob.is_CCPayOnPDA()))
                {
                    if (ClientData.getSignatureByteArray() != null)
                        OnUpdateStatusComplete(JobStatus.Completed);
                    else
                        startActivityForResult(new Intent(this, SignatureActivity.class), SIGNATURE_ACTIVITY);
                }
                if (currentJob.get_paymentType().equals("Cash") && !currentJob.isCreditCardCharged()) {
                    Intent intent = new Intent(this, FareDetailsActivity.class);
                    intent.putExtra("isJobCompleted", true);
                    startActivityForResult(intent, FARE_DETAILS_ACTIVITY);
                }
            }
        }
    }


    /**
     * BIND_AUTO_CREATE creates the service if it is not running; HackneyState.onServiceConnected
     * fires once it is connected.
     */
    void doBind(ServiceConnection mConnection) {
        // Establish a connection with the network service.
        isBinded = bindService(new Intent(getApplicationContext(), NetworkService.class), mConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "Service bind result = " + isBinded);
    }


    /**
     * Unregisters the socket callback before unbinding so no reply reaches the activity
     * afterwards; a failed bind is never unbound.
     */
    void doUnbind(ServiceConnection mConnection) {
        if (isBinded) {
            hackneyState.unregisterCallback();
            unbindService(mConnection);
            isBinded = false;
            Log.d(TAG, "Service unbind result = " + isBinded);
        }
    }


    protected void createJSONObject(String serviceResponse) {
        try {
            JSONTokener tokener = new JSONTokener(serviceResponse);
            object = (JSONObject) tokener.nextValue();
            Log.i(TAG, "Length : " + object.length());
        } catch (Exception e) {
            Log.i(TAG, "Error in reading JSON");
        }
    }


    /**
     * Managed dialogs by id: 0 server status message, 1 fare status, 2 start or complete
     * confirmation, 3 stop-waiting question, 4 and 7 vehicle-info progress, 5 print question, 6
     * blocking please-wait. The activity caches a created dialog until removeDialog, so the
     * handlers call removeDialog to have texts such as dialog 2's rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.status)
                        .setMessage(StatusUpdated)
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // On acknowledging a forced change the meter stops and the
                                        // persisted job is deleted so it is not restored later.
                                        Log.w(TAG, "Jobs status change forcefully Forcefully.");
                                        StopAutoFareCalculation();
                                        removeFileOfSavedJob(HackneyActivity.this);
                                        dialog.dismiss();
                                        removeDialog(0);
                                    }
                                }).create();
                break;
            case 1:
                // txtFare is read when the dialog is built, so the text is the fare from the last
                // setFare call.
                String txt = getString(R.string.tv_status) + " " + txtFare;
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_dialog_info)
                        .setTitle(R.string.status)
                        .setMessage(txt)
                        .setPositiveButton(getString(R.string.Yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        removeDialog(1);
                                        showDialog(2);
                                    }
                                })
                        .create();
                break;
            case 2:
                // Fixed at creation from isMeterStarted; removeDialog(2) in both buttons makes the
                // next showing read it again.
                String jobAction = isMeterStarted ? getString(R.string.Complete_Job) : getString(R.string.Start_New_Job);
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_dialog_info)
                        .setTitle(R.string.Change_Job_Status)
                        .setMessage(jobAction)
                        .setPositiveButton(getString(R.string.Yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        invalidateOptionsMenu();
                                        // Marks the job on board before either branch runs, since
                                        // showFareDetailsOnComplete acts only on OnBoard.
                                        currentJobStatus = JobStatus.OnBoard;
                                        // Completing: the provider is fetched again if needed, its
                                        // timer reset, the position flag cleared and the waiting
                                        // rule applied, which leads to the payment screens.
                                        if (isMeterStarted) {
                                            if (objCmsLocationProvider == null) {
                                                objCmsLocationProvider = LocationPollerHelper.getCmsLocationProvider(HackneyActivity.this, objOnLocationChangeListener);
                                            }
                                            objCmsLocationProvider.resetTimer();
                                            ClientData.setPositionChanged(false);
                                            waitTimeHandling();
                                        } else {
                                            // Starting: the vehicle rates are requested on a
                                            // background thread and resetHackney switches the
                                            // button to its stop text straight away, before the
                                            // server has created the job.
                                            OnUpdateStatusComplete(JobStatus.OnBoard);
                                            resetHackney();
                                        }

                                        dialog.dismiss();
                                        removeDialog(2);
                                    }
                                })
                        .setNegativeButton(getString(R.string.No),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        /* User clicked Cancel */
                                        dialog.dismiss();
                                        removeDialog(2);
                                        // Releases the orientation lock taken when the meter
                                        // button was pressed.
                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

                                    }
                                })
                        .create();

                break;
            case 3:
                String strMsg;
                // Non-cancelable, so one of the two buttons must be chosen.
                strMsg = WaitingTimeMessage();
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_dialog_info)
                        .setTitle("Stop Waiting Time")
                        .setCancelable(false)
                        .setMessage(strMsg)
                        .setPositiveButton(getString(R.string.Yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        stopWaitTime();

                                        dialog.dismiss();
                                        removeDialog(3);
                                        // Either answer rearms the one-shot stop on the next
                                        // counted move. A Yes only stops waiting and does not
                                        // continue to payment, so the meter is still running
                                        // afterwards.
                                        showDialogtoStopWaiting = true;
                                    }
                                })
                        .setNegativeButton(getString(R.string.No),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        /* User clicked Cancel */

                                        dialog.dismiss();
                                        removeDialog(3);
                                        showDialogtoStopWaiting = true;
                                    }
                                })
                        .create();

                break;
            case 4:
                // Same text as dialog 7 but not kept in a field, so setVechicleDetails cannot
                // change its message.
                ProgressDialog pd1 = new ProgressDialog(this);
                pd1.setMessage(getString(R.string.hackney_vehicle_info));
                pd1.setIndeterminate(true);
                pd1.setCancelable(true);
                dialog = pd1;


                break;

            case 5:
                // Yes prints and leaves the end of metering to the print callback; No ends
                // metering at once.
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_dialog_info)
                        .setTitle(R.string.print_receipt)
                        .setMessage(R.string.print_receipt_ask)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.Yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        printReceipt();
                                    }
                                })
                        .setNegativeButton(getString(R.string.No),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        removeDialog(5);
                                        StopAutoFareCalculation();
                                    }
                                })
                        .create();
                break;
            case 6:
                // Non-cancelable; closed by the outcome of the completion update or, failing that,
                // by onDialogTimeout.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.Please_Wait));
                pd.setIndeterminate(true);
                pd.setCancelable(false);
                dialog = pd;
                break;
            case 7:
                ProgressDialog pd2 = new ProgressDialog(this);
                pd2.setMessage(getString(R.string.hackney_vehicle_info));
                pd2.setIndeterminate(true);
                pd2.setCancelable(true);
                dialog = pd2;
                vehicleInfoStartHackney = pd2;
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    /**
     * Marks the meter running and zeroes the display before the job exists; the error paths in
     * setVechicleDetails and the CreateHackneyJob callback set it back if creation fails there.
     */
    private void resetHackney() {
        Log.d(TAG, "Hackney resetHackney() Called!");
        isMeterStarted = true;
        btnStartStopMeter.setText(R.string.Stop_Meter);
        clear();

    }

    protected void close() {
        finish();
    }


    protected String WaitingTimeMessage() {
        return getText(R.string.waiting_message_position_change).toString();
    }

    /**
     * Reads the wait handling choice stored as text, defaulting to "2"; text that is not a whole
     * number throws NumberFormatException, which both callers catch and log.
     */
    private int prefWaitTimeHandling() {
        SharedPreferences jobPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        return Integer.valueOf(jobPreferences.getString("pref.job.wait.time.handling", "2"));
    }

    /**
     * Runs when the driver confirms completion, and under setting 2 when movement ends waiting.
     */
    private void waitTimeHandling() {
        try {
            int waitHandling = prefWaitTimeHandling();
            switch (waitHandling) {
                // Setting 1: waiting is stopped without asking and the payment chain starts.
                case 1: {
                    if (currentJob.is_IsExtraWaitingTimeStarted())
                        stopWaitTime();
                    showFareDetailsOnComplete();
                    break;
                }
                case 2: {
                    if (currentJob.is_IsExtraWaitingTimeStarted()) {
                        // Setting 2 with waiting running: the driver is asked first through dialog
                        // 3.
                        showDialog(3);
                    } else {
                        showFareDetailsOnComplete();
                    }
                    break;
                }
                default:
                    Log.e(TAG, "waitTimeHandling() Case option not valid : " + waitHandling);
                    break;
            }
        } catch (Exception ex) {
            Log.e(TAG, "waitTimeHandling() >> ", ex);
        }
    }

    /**
     * Builds the screen, binds to the network service with a callback for four socket operations,
     * then loads the current hackney job from ClientData and rebuilds its saved state before
     * registering for waiting broadcasts. The meter button stays disabled here; onResume enables
     * it and the click handler is added only once the service connects.
     */
    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        Log.d(TAG, "Hackney resetHackney() Called!");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hackney);

        setWindows();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gradent_actionbar));
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(false); //Hide title
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_logo));

        setSupportProgressBarIndeterminateVisibility(false);
        btnStartStopMeter = (Button) findViewById(R.id.btnStartStopMeter);
        waitTimeLayout = (LinearLayout) findViewById(R.id.waitingTimeLayout);

        waitTimeLayout.setVisibility(View.GONE);

        tvWaitTime = (TextView) findViewById(R.id.tvWaitingTime);
        tvPounds = (TextView) findViewById(R.id.tvPounds);
        tvpennies = (TextView) findViewById(R.id.tvpennies);
        tvLableMiles = (TextView)findViewById(R.id.tvLableMiles);
        tvMilesOrKilloMeters = (TextView) findViewById(R.id.tvMilesOrKilloMeters);
        btnShowWaitTimeDialog = (Button) findViewById(R.id.btnShowWaitTimeDialog);

        btnCurrency = (Button) findViewById(R.id.btnCurrency);
        btnCurrency.setTextColor(Color.WHITE);
        scrollView1 = (ScrollView) findViewById(R.id.scrollView1);

        btnStartStopMeter.setEnabled(false);

        btnUpdatePrice = (Button) findViewById(R.id.btnUpdatePrice);
        btnUpdatePrice.setVisibility(View.GONE);
        btnUpdatePrice.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(HackneyActivity.this, PriceUpdateActivity.class);
                startActivity(intent);
            }
        });


        // Zeroes the display before any saved job is restored over it.
        clear();

        // GetVehicleDetails is the operation passed to the constructor; the three added below make
        // job creation, status updates and forced status changes reach the same Callback.
        hackneyState = new HackneyState(SocketOperations.GetVehicleDetails, this);

        //Register socket callback operation to activity;
        hackneyState.addSocketOperation(SocketOperations.CreateHackneyJob);
        hackneyState.addSocketOperation(SocketOperations.UpdateStatus);
        hackneyState.addSocketOperation(SocketOperations.ForceStatusChange);
        doBind(hackneyState);


        // getCurrentJob may call finish() when ClientData's current job is not a hackney job;
        // restore then reloads that job from the private file and its state bundle from
        // preferences.
        if (currentJob == null) {
            getCurrentJob(false);
            restore(getApplicationContext());
        }

        handler = new Handler();

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        Log.d(TAG, "getOrientation(): " + display.getRotation());
        // Natural portrait rotations mark the screen as portrait; 90 and 270 as landscape.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            isOrientationLandscape = false;
        } else {
            isOrientationLandscape = true;
        }

        // With a system bundle, onRestoreInstanceState runs later in the lifecycle; without one
        // the job's own bundle, just restored from preferences, is applied here instead.
        if (savedInstanceState != null) {
            Log.d(TAG, "onCreate savedInstanceState is not null");
        } else {
            if (currentJob != null) {
                //Restore the fully recreated instance state:
                Bundle currentState = currentJob.getCurrentState();
                if (currentState != null) {
                    Log.d(TAG, "onCreate currentState is not null");
                    onRestoreInstanceState(currentState);
                }
            }
            Log.d(TAG, "onCreate savedInstanceState is null");
        }
        // Read at every creation, so a changed setting takes effect when the screen is recreated.
        isManualWaitTimeEnabled = PDASettings.isAutoWaitingEnabled() ? false : true;
        if (!isManualWaitTimeEnabled) {
            btnShowWaitTimeDialog.setVisibility(View.GONE);
        }

        // Register to receive "WaitTimer" broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("WaitTimer"));
    }

    // Shows or hides the waiting time counter when a "WaitTimer" broadcast is received.
    String timerStatus = "";
    /**
     * Listens for local "WaitTimer" broadcasts. A start while timerStatus is empty shows the
     * panel, makes a new handler and starts the tick after 100 ms, and timerStatus then blocks a
     * second start; a stop cancels the tick and clears timerStatus.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra("status");
            if (status == "Start" && timerStatus == "") {
                waitTimeLayout.setVisibility(View.VISIBLE);
                mHandler = new Handler();
                mHandler.postDelayed(mUpdateTimeTask, 100);
                timerStatus = status;
            } else if (status == "Stop") {
                mHandler.removeCallbacks(mUpdateTimeTask);
                waitTimeLayout.setVisibility(View.GONE);
                timerStatus = "";
            }
        }
    };


    private void SetUpdatePriceVisibility() {
        // The update-price button appears only while the meter runs and the driver is allowed to
        // change the price.
        if (isMeterStarted && PDASettings.DriverCanUpdatePrice()) {
            btnUpdatePrice.setVisibility(View.VISIBLE);
        } else
            btnUpdatePrice.setVisibility(View.GONE);
        btnUpdatePrice.invalidate();
    }

    // Locks the requested orientation to the current screen rotation.
    @SuppressLint("WrongConstant")
    private void setCurrentOrientation() {
        // Maps the current rotation to the matching fixed orientation, for example ROTATION_270 to
        // reverse landscape, so the screen stays as the driver holds it.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        Log.d(TAG, "setCurrentOrientation(): " + display.getRotation());


        switch (rotation) {
            case Surface.ROTATION_0:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                Log.d(TAG, rotation + " == " + ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Surface.ROTATION_90:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                Log.d(TAG, rotation + " == " + ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                Log.d(TAG, rotation + " == " + ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_270:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                Log.d(TAG, rotation + " == " + ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
        }
    }

    /**
     * This method performs actual getting vehicle details.
     */
    private void getVehicleDetails() {
        // Sends the vehicle-details request from a background thread; the reply comes back through
        // HackneyState as GetVehicleDetails. When the request is sent, dialog 7 is shown and the
        // meter button stays disabled until UpdateJobsDetails enables it. Any exception is caught
        // and only logged.
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (hackneyState != null) {
                        if (hackneyState.getServiceBinder().GetVehicleDetails()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        showDialog(7);
                                        btnStartStopMeter.setEnabled(false);
                                        btnStartStopMeter.invalidate();
                                    } catch (Exception ex) {

                                    }
                                }
                            });
                        }
                    } else Log.w(TAG, "hackneyState is Null");
                } catch (Exception e) {
                    Log.e(TAG, "Excption at " + "getVehicleDetails()");
                }
            }
        }, "getVehicleDetails").start();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A job's own bundle wins over the system bundle, since that is where onSaveInstanceState
        // wrote the state.
        if (currentJob != null) {
            Log.d(TAG, "onRestoreInstanceState from currentJob.getCurrentState()");
            restoreJobStatefromBundle(currentJob.getCurrentState());
        } else {
            Log.d(TAG, "onRestoreInstanceState from savedInstanceState");
            restoreJobStatefromBundle(savedInstanceState);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // With a job, state goes into the job's bundle and from there into preferences, and
        // outState keeps only what the superclass adds.
        if (currentJob != null) {
            Log.d(TAG, "onSaveInstanceState from currentJob.getCurrentState()");
            saveJobStatetoBundle(currentJob.getCurrentState());
        } else {
            Log.d(TAG, "onSaveInstanceState from savedInstanceState");
            saveJobStatetoBundle(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "Hackney onStart() called!");

        // Fetched again on every start; a null result is only logged.
        objCmsLocationProvider = LocationPollerHelper.getCmsLocationProvider(this, objOnLocationChangeListener);
        if (objCmsLocationProvider == null) {
            Log.e(TAG, "onCreate >> objCmsLocationProvider is null ");
        }
        //Check GPS Connectivity
        LocationPollerHelper.checkForGPS(this, true);
    }

    @Override
    protected void onStop() {
        // Silences any receipt alert sound or vibration still running.
        stopNotification();
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Cancels the pending dialog timeout; onResume posts a new one.
        if (handler != null) handler.removeCallbacks(onDialogTimeout);

        CMSApplication.setCurrentAcitvityName(this.getClass().getName());
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "Hackney onResume() called!");
        super.onResume();
        // Redraws the fare from the job, which may have changed while another screen was in front.
        setFare();
        btnStartStopMeter.setEnabled(true);

        // With a current job, the waiting panel, the tick and the waiting-only listener are
        // brought in line with the job's waiting flag.
        if (ClientData.getCurrentJobsCount() > 0)
        {
            if (currentJob.is_IsExtraWaitingTimeStarted()) {
                waitTimeLayout.setVisibility(View.VISIBLE);
                mHandler = new Handler();
                mHandler.postDelayed(mUpdateTimeTask, 100);

                // In manual mode movement should end waiting, so the one-shot stop is armed and,
                // if metering is not already listening, a listener is added just for this and
                // marked as added by waiting.
                if (isManualWaitTimeEnabled) {
                    showDialogtoStopWaiting = true;
                    if (!isLocationChangeStarted) {
                        isLocationChangeStartedByWT = true;
                        addLocationChangeListener();
                    }
                }
            } else {
                // Not waiting: disarm the one-shot stop, close dialog 3 and drop a listener that
                // only waiting needed.
                showDialogtoStopWaiting = false;
                if (isLocationChangeStartedByWT) {
                    isLocationChangeStartedByWT = false;
                    try {
                        dismissDialog(3);
                    } catch (IllegalArgumentException iea) {
                    }
                    removeLocationChangeListener();
                }

                if (mHandler != null)
                    mHandler.removeCallbacks(mUpdateTimeTask);
            }
            SetUpdatePriceVisibility();

        }

        // Every resume starts a fresh 30-second guard for dialog 6.
        if (handler != null) handler.postDelayed(onDialogTimeout, 30000);

        invalidateOptionsMenu();

    }

    /**
     * Detaches what the screen registered, in order: location listener, both timers, the broadcast
     * receiver, then the service binding and callback. Any exception is logged so the superclass
     * call still runs.
     */
    @Override
    protected void onDestroy() {

        Log.d(TAG, "Hackney onDestroy() called!");
        try {
            // The provider is null when the screen finished in onCreate, before onStart.
            if (objCmsLocationProvider != null) removeLocationChangeListener();
            if (mHandler != null) mHandler.removeCallbacks(mUpdateTimeTask);
            mHandler = null;

            if (handler != null) handler.removeCallbacks(onDialogTimeout);
            handler = null;

            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
            // doUnbind unregisters the callback; close is then called on it and the field cleared
            // so background threads see null.
            doUnbind(hackneyState);
            hackneyState.close();
            hackneyState = null;


        } catch (Exception ext) {
            Log.e(TAG, "onDestroy", ext);
        }
        CMSApplication.removeCurrentAcitvityName(this.getClass().getName());
        super.onDestroy();
    }


    private void closeDialog() {
        if (JobAcceptanceDialog != null) {
            JobAcceptanceDialog.dismiss();
            JobAcceptanceDialog = null;
        }

    }

    /**
     * Advances the completion chain from each child screen's result. A null data intent throws
     * inside a branch and is caught and logged, leaving the job incomplete.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads the job from ClientData in case this instance was recreated while the child
        // screen was open.
        if (currentJob == null) {
            Log.d(TAG, "currentJob is Null");
            getCurrentJob(false);
        }

        switch (requestCode) {
            case FARE_DETAILS_ACTIVITY:
                try {
                    // Any result other than RESULT_OK from fare details leaves the job running.
                    if (resultCode == RESULT_OK) {
                        // Status strings are compared ignoring case: "cash", "credit card",
                        // "stripe" or "sumup".
                        String status = data.getExtras().getString("status");
                        if (status.equalsIgnoreCase("cash")) {
                            // Waiting paid as cash is recorded only when there is a waiting cost.
                            if (currentJob.getAdditionalWaitingCost() > 0)
                                currentJob.setWaitPaymentMode("Cash");
                            OnUpdateStatusComplete(JobStatus.Completed);
                        }
                        if (status.equalsIgnoreCase("credit card")) {
                            if (currentJob.getAdditionalWaitingCost() > 0)
                                currentJob.setWaitPaymentMode("Credit Card");
                            startActivityForResult(new Intent(this, CreditCardActivity.class), CREDIT_CARD_ACTIVITY);
                        }
                        if (status.equalsIgnoreCase("stripe") || status.equalsIgnoreCase("sumup"))
                        {
                            // Card providers complete the job as a card payment; the waiting
                            // payment mode is set when there is either a waiting cost or extra
                            // charges.
                            if (currentJob.getAdditionalWaitingCost() > 0 || currentJob.get_extraCharges() > 0) {
                                currentJob.setWaitPaymentMode("Credit Card");
                            }
                            currentJob.set_paymentType("Credit Card");  // change the payment type to card here
                            OnUpdateStatusComplete(JobStatus.Completed);
                        }
                    }
                } catch (NullPointerException npe) {
                    Log.e(TAG, npe.getMessage());
                }
                break;
            case CREDIT_CARD_ACTIVITY:
                try {
                    // The card screen must report "done" and the job must show as charged before
                    // the signature step.
                    if ((resultCode == RESULT_OK) && currentJob.isCreditCardCharged() &&
                            (data.getExtras().getString("status").equalsIgnoreCase("done"))) {
                        if (currentJob.getAdditionalWaitingCost() > 0)
                            currentJob.setWaitPaymentMode("Credit Card");
                        startActivityForResult(new Intent(this, SignatureActivity.class), SIGNATURE_ACTIVITY);
                    }
                } catch (NullPointerException npe) {
                    Log.e(TAG, npe.getMessage());
                }
                break;
            case SIGNATURE_ACTIVITY:
                try {
                    // Completion needs both a "done" result and signature bytes held in
                    // ClientData.
                    if ((resultCode == RESULT_OK) &&
                            (data.getExtras().getString("status").equalsIgnoreCase("done")) && (ClientData.getSignatureByteArray() != null)) {
                        OnUpdateStatusComplete(JobStatus.Completed);
                    }
                } catch (NullPointerException npe) {
                    Log.e(TAG, npe.getMessage());
                }
                break;
        }
    }

    /**
     * Set by a server-forced status change; StopAutoFareCalculation reads it to skip the success
     * toast and then clears it.
     */
    boolean IsJobStatusChangedForcefully = false;

    /**
     * Runs the status step on a new thread each call. Assigned and At_Pick_Up only adjust local
     * state or the menu, OnBoard requests the vehicle rates, and Completed sends the status, then
     * for hackney jobs the drop-off, deletes the persisted job and offers a receipt. A failed call
     * shows a toast, closes dialog 6 and leaves the meter running for another try.
     */
    public void OnUpdateStatusComplete(final JobStatus jobStatus) {
        Log.d(TAG, "Hackney OnUpdateStatusComplete(" + jobStatus + ") called!");
        new Thread(new Runnable() {
            public void run() {
                switch (jobStatus) {
                    case Assigned:
                        currentJobStatus = JobStatus.At_Pick_Up;
                        break;
                    case At_Pick_Up:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    invalidateOptionsMenu();
                                } catch (Exception ex) {
                                    Log.d(TAG, ex.getMessage());
                                }
                            }
                        });
                        break;
                    case OnBoard:

                        if (hackneyState != null) {
                            getVehicleDetails();
                        } else Log.w(TAG, "hackneyState is Null");
                        break;
                    case Completed:
                        if (hackneyState != null) {
                            try {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        setCurrentOrientation();
                                        Log.d(TAG, "handler.postDelayed() called");
                                        // If the server calls hang, the guard closes dialog 6
                                        // after 30 seconds.
                                        handler.postDelayed(onDialogTimeout, 30000);
                                        Log.d(TAG, "showDialog(6) called");
                                        showDialog(6);
                                    }
                                });
                                // A false result means the status was not delivered; break leaves
                                // the switch, so nothing is deleted and metering continues.
                                if (!hackneyState.getServiceBinder().UpdateJobStatus(jobStatus, currentJob.get_Id(), false)) {
                                    final String errorMessage = getString(R.string.job_completed_connectivity_issue);

                                    Log.e(TAG, "Error On UpdateJobStatus : " + errorMessage);
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(HackneyActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                                            try {
                                                dismissDialog(6);
                                                if (handler != null) handler.removeCallbacks(onDialogTimeout);

                                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                                                Log.d(TAG, "dismissDialog(6) called at !isDelivered");
                                            } catch (IllegalArgumentException iea) {
                                            }
                                        }
                                    });
                                    break;
                                }
                                if (currentJob.get_jobType() != null && currentJob.get_jobType().trim().contains("Hackney")) {
                                    // The drop-off is the anchor, which is the last fix counted as
                                    // travel or the first fix, not necessarily the latest fix
                                    // received.
                                    if (!hackneyState.getServiceBinder().SaveDestination(currentJob.get_Id(), lastLocation.getLatitude(), lastLocation.getLongitude())) {
                                        final String errorMessage = getString(R.string.job_completed_connectivity_issue);
                                        Log.e(TAG, "Error On SaveDestination : " + errorMessage);
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    Toast.makeText(HackneyActivity.this, getString(R.string.job_completed_connectivity_issue), Toast.LENGTH_LONG).show();

                                                    Log.d(TAG, "dismissDialog(6) called at !isDelivered2");
                                                    dismissDialog(6);
                                                    if (handler != null) handler.removeCallbacks(onDialogTimeout);

                                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                                                } catch (IllegalArgumentException iea) {
                                                }
                                            }
                                        });
                                        break;
                                    }
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                Log.d(TAG, "dismissDialog(6) called at isDelivered2");
                                                dismissDialog(6);
                                                handler.removeCallbacks(onDialogTimeout);
                                            } catch (IllegalArgumentException iea) {
                                            }

                                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                                        }
                                    });
                                }

                                Log.e(TAG, String.format("Hackney Job %d completed status update to server successfully.", currentJob.get_Id()));
                                // The saved copy is deleted only after the server calls succeed,
                                // so a crash before this point restores the job.
                                removeFileOfSavedJob(HackneyActivity.this);

                                // The receipt step ends metering either through the print dialog
                                // or, with printing off, directly.
                                showReceiptDialog();
                            } catch (Exception ex) {
                                Log.e(TAG, "OnUpdateStatusComplete case Completed", ex);
                            }
                        } else Log.w(TAG, "hackneyState is Null");
                        break;
                }
            }
        }, "OnUpdateStatusComplete").start();
    }


    /**
     * closeDialog dismisses a held acceptance dialog first, then dialog 0 shows the text in
     * StatusUpdated.
     */
    public void showAlertDialog() {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    closeDialog();
                    showDialog(0);
                }
            });
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }

    }

    /**
     * Called from the location listener when movement happens during waiting; the choice runs on
     * the UI thread because both branches touch views or dialogs, and a bad setting is only
     * logged.
     */
    private void stopWaitingOnUIThread() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Movement only ends waiting: setting 1 stops it at once, setting 2 asks
                    // first. The trip goes on, so the fare screens are not opened here.
                    if (prefWaitTimeHandling() == 1)
                        stopWaitTime();
                    else
                        waitTimeHandling(); // handles some functions when waiting time stops
                } catch (Exception ex) {
                    Log.d(TAG, ex.getMessage());
                }
            }
        });
    }


    /**
     * Collects the nearest address and the starting fare on a background thread and asks the
     * server to create the job at the current position. The server's job id arrives later through
     * the CreateHackneyJob callback; a true result here only marks the job on board locally.
     */
    private void startHackneyJob() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (hackneyState != null) {

                        String locality = "", address = "", postalCode = "", houseNo = "";
                        Address tNearestAddress = ClientData.getAddress(HackneyActivity.this);
                        if ((tNearestAddress != null)) {
                            // The first address line is used only when the address has more than
                            // one line.
                            if (tNearestAddress.getMaxAddressLineIndex() > 0)
                                address = tNearestAddress.getAddressLine(0);
                            // With an address line A and locality B this gives "A, B"; with no
                            // line it gives just "B".
                            locality = address.isEmpty() ? String.format("%s", tNearestAddress.getLocality()) : String.format("%s, %s", address, tNearestAddress.getLocality());

                            postalCode = tNearestAddress.getPostalCode(); // store the postal code
                            houseNo = tNearestAddress.getPremises();
                        } else {
                            houseNo = "";
                            locality = "";
                            postalCode = "";
                        }
                        //Check for Peak Time
                        double fare = _MinFare;
                        // The starting fare is the peak minimum fare when peak timing is on and
                        // the clock is inside a window, otherwise the normal minimum fare.
                        if (PDASettings.is_PeakTimingEnabled() && IsPeakTime())
                            fare = _PeakTimeMinFare;

                        // Uses ClientData's position, not lastLocation, since no listener has an
                        // anchor for this job yet.
                        if (hackneyState.getServiceBinder().CreateHackneyJob(_VehicleDescription, fare, ClientData.getLocation().getLatitude(), ClientData.getLocation().getLongitude(),
                                houseNo, locality, postalCode
                        ))
                        {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        invalidateOptionsMenu();
                                    } catch (Exception ex) {

                                    }
                                }
                            });
                            currentJobStatus = JobStatus.OnBoard;
                        }

                    } else Log.w(TAG, "hackneyState is Null");

                } catch (Exception e) {
                    Log.e(TAG, "Excption at " + "startHackneyJob()");
                }
            }
        }, "startHackneyJob").start();
    }


    /**
     * Compares the local clock with up to four daily windows as HHMM integers, inclusive at both
     * ends; the first match returns true. For "07:30" to "09:00", 08:15 becomes 815, which lies in
     * 730..900, so it is peak. Each window must lie within one day: one written as "22:00" to
     * "02:00" gives 2200..200 and matches no time.
     */
    public boolean IsPeakTime() {
        Date currentTime = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentTime);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // current time as HHMM, comparable with the parsed peak times
        int CurrentTime = hour * 100 + minute;
        int PeakTimeStart1, PeakTimeEnd1, PeakTimeStart2, PeakTimeEnd2, PeakTimeStart3, PeakTimeEnd3, PeakTimeStart4, PeakTimeEnd4;

        //First Peak Time
        if (_PeakTimeStart1.length() == 5 && _PeakTimeEnd1.length() == 5) {
            // "07:30" splits into "07" and "30", joined as "0730" and parsed as 730, so each
            // string must be two digits, a colon and two digits.
            String[] PeakStartArray = _PeakTimeStart1.split(":");
            PeakTimeStart1 = Integer.valueOf(PeakStartArray[0] + PeakStartArray[1]);

            String[] PeakEndArray = _PeakTimeEnd1.split(":");
            PeakTimeEnd1 = Integer.valueOf(PeakEndArray[0] + PeakEndArray[1]);
            Log.i(TAG, "currentTime:" + CurrentTime + " PeakTimeStart1: " + PeakTimeStart1 + " PeakTimeEnd1: " + PeakTimeEnd1);
            if (CurrentTime >= PeakTimeStart1 && CurrentTime <= PeakTimeEnd1)
                return true;
        }

        //Second Peak Time
        if (_PeakTimeStart2.length() == 5 && _PeakTimeEnd2.length() == 5) {
            String[] PeakStartArray = _PeakTimeStart2.split(":");
            PeakTimeStart2 = Integer.valueOf(PeakStartArray[0] + PeakStartArray[1]);
            String[] PeakEndArray = _PeakTimeEnd2.split(":");
            PeakTimeEnd2 = Integer.valueOf(PeakEndArray[0] + PeakEndArray[1]);
            Log.i(TAG, "currentTime:" + CurrentTime + " PeakTimeStart2: " + PeakTimeStart2 + " PeakTimeEnd2: " + PeakTimeEnd2);
            if (CurrentTime >= PeakTimeStart2 && CurrentTime <= PeakTimeEnd2)
                return true;
        }

        //Third Peak Time
        if (_PeakTimeStart3.length() == 5 && _PeakTimeEnd3.length() == 5) {
            String[] PeakStartArray = _PeakTimeStart3.split(":");
            PeakTimeStart3 = Integer.valueOf(PeakStartArray[0] + PeakStartArray[1]);
            String[] PeakEndArray = _PeakTimeEnd3.split(":");
            PeakTimeEnd3 = Integer.valueOf(PeakEndArray[0] + PeakEndArray[1]);
            Log.i(TAG, "currentTime:" + CurrentTime + " PeakTimeStart3: " + PeakTimeStart3 + " PeakTimeEnd3: " + PeakTimeEnd3);
            if (CurrentTime >= PeakTimeStart3 && CurrentTime <= PeakTimeEnd3)
                return true;
        }


        //Fourth Peak Time
        if (_PeakTimeStart4.length() == 5 && _PeakTimeEnd4.length() == 5) {
            String[] PeakStartArray = _PeakTimeStart4.split(":");
            PeakTimeStart4 = Integer.valueOf(PeakStartArray[0] + PeakStartArray[1]);
            String[] PeakEndArray = _PeakTimeEnd4.split(":");
            PeakTimeEnd4 = Integer.valueOf(PeakEndArray[0] + PeakEndArray[1]);
            Log.i(TAG, "currentTime:" + CurrentTime + " PeakTimeStart4: " + PeakTimeStart4 + " PeakTimeEnd4: " + PeakTimeEnd4);
            if (CurrentTime >= PeakTimeStart4 && CurrentTime <= PeakTimeEnd4)
                return true;
        }

        return false;
    }

    /**
     * Called from the CreateHackneyJob socket reply with the id the server gave the new job. It
     * builds the local job with rates chosen at this moment, so the peak or off-peak choice holds
     * for the whole trip, marks it a cash, non-account, drive-as-directed hackney job with an
     * empty state bundle and adds it to ClientData.
     */
    public void UpdateJobsDetails(int JobId) {
        final Job job = new Job();
        job.set_Id(JobId);
        if (PDASettings.is_PeakTimingEnabled() && IsPeakTime()) {
            job.set_DriverMinFare(_PeakTimeMinFare);
            job.set_DriverMiles(_PeakTimeMinMileage);
            job.set_DriverRate(_PeakTimeMileageRate);
            job.set_DriverWait(_PeakTimeWaitRate);
        } else {
            job.set_DriverMinFare(_MinFare);
            job.set_DriverMiles(_MinMileage);
            job.set_DriverRate(_MileageRate);
            job.set_DriverWait(_WaitRate);
        }
        job.set_HolidayChargesIsIncreased(_HolidayChargesIsIncreased);
        job.set_HolidayChargesPrice(_HolidayChargesPrice);
        job.set_HolidayChargesType(_HolidayChargesType);
        job.set_vehicleType(_VehicleDescription);
        job.set_jobType("Hackney");
        job.set_isAccountJob(false);
        job.set_paymentType("Cash");
        job.set_DriveAsDirected(true);
        job.setCurrentState(new Bundle());
        ClientData.addJob(job);

        // Only a screen without a job adopts the new one and starts metering on it.
        if (currentJob == null && ClientData.getCurrentJobsCount() > 0) {
            getCurrentJob(false);
            StartAutoFareCalculation();
        }

        // Re-enables the button disabled by getVehicleDetails and releases the orientation lock.
        runOnUiThread(new Runnable() {
            public void run() {
                btnStartStopMeter.setEnabled(true);
                btnStartStopMeter.invalidate();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        });
        // setFare also persists the new job right away.
        setFare();
    }

    /**
     * Takes ClientData's current job only when its type contains "Hackney", otherwise finishes the
     * screen; with no jobs, currentJob is left as it was.
     */
    private void getCurrentJob(boolean isFromGPS) {
        Log.i(TAG, "getCurrentJob() called..");
        try {
            if (ClientData.getCurrentJobsCount() > 0) {
                if (ClientData.getCurrentJob().get_jobType() != null && ClientData.getCurrentJob().get_jobType().trim().contains("Hackney"))
                    currentJob = ClientData.getCurrentJob();
                else //Finish this Activity..
                    finish();
            }
        } catch (NullPointerException npe) {
            Log.e(TAG, "getCurrentJob() NullPointerException");
        }
    }

    private double holidayCharges() {
        double price = totalFare();

        // Example: type 2 with price 0.1 and a total of 20.00 gives 2.00, or -2.00 when the charge
        // lowers the fare; any other type with price 3 gives 3.
        return _HolidayChargesType == 2 ? (_HolidayChargesPrice * price) : _HolidayChargesPrice;
    }

    /**
     * A positive updated fare replaces the computed one; otherwise mileage cost, waiting cost,
     * extra charges and holiday charges are summed and rounded to two places, e.g. 8.40 + 1.25 +
     * 2.00 + 0 = 11.65. Without a job, or on a NullPointerException, it returns 0.
     */
    private double totalFare() {
        Log.i(TAG, "totalFare() called..");
        if (currentJob == null)
            return 0.0;
        try {
            double tmpFare = currentJob.get_updatedFare();
            return tmpFare > 0 ? tmpFare
                    : ClientData.round((currentJob.getTotalMileageCost() + currentJob.getAdditionalWaitingCost() +
                    currentJob.get_extraCharges() + currentJob.getHolidayCharges()), 2);
        } catch (NullPointerException npe) {
            Log.e(TAG, "totalFare() NullPointerException");
            return 0.0;
        }

    }

    /**
     * Called each second by the waiting tick to show waiting time as minutes and seconds; it reads
     * currentJob without a null check, so an exception here stops the tick.
     */
    private void setFareDetails() {
        Log.i(TAG, "setFareDetails() called..");

        // The three assignments choose the time shown, in milliseconds, with W as get_waitTime()
        // times 60 seconds. No wait recorded yet shows W; a stopped wait shows W while the total
        // stays below W, else the stored seconds; a running wait shows W until the running total
        // passes it, then the total. With get_waitTime() of 5, W is 300: a running total of 120 s
        // shows 5:00 and one of 330 s shows 5:30.
        long timeInterval = currentJob.is_IsExtraWaitingTimeStarted() ? 0 : (((currentJob.get_extraWaiting() == 0) && (currentJob.get_waitTime() * 60 > 0)) ? (currentJob.get_waitTime() * 60) * 1000L : 0);
        timeInterval = currentJob.is_IsExtraWaitingTimeStarted() ? 0 : (currentJob.get_extraWaiting() > 0) ? ((currentJob.getTotalWaitingTimeInSec() < (currentJob.get_waitTime() * 60)) ? (currentJob.get_waitTime() * 60) * 1000L : currentJob.get_extraWaiting() * 1000L) : timeInterval;
        timeInterval = currentJob.is_IsExtraWaitingTimeStarted() ? ((currentJob.getTotalWaitingTimeInSec() < (currentJob.get_waitTime() * 60)) ? (currentJob.get_waitTime() * 60) * 1000L : currentJob.getTotalWaitingTimeInSec() * 1000L) : timeInterval;

        // 330000 ms gives 330 s, split as 5 minutes and 30 seconds.
        int minutes = (int) ((timeInterval / 1000) / 60);
        int seconds = (int) ((timeInterval / 1000) % 60);


        // Seconds below ten are padded, so 5 minutes 7 seconds shows as 5:07.
        if (seconds < 10) {
            tvWaitTime.setText("    " + minutes + ":" + ("0" + seconds));


            // Refresh the fare every minute
            if (seconds == 1) {
                // The tick runs once a second, so the seconds value equals 1 once in each minute.
                setFare();
            }
        } else {
            tvWaitTime.setText("    " + minutes + ":" + String.valueOf(seconds));
        }
    }

    /**
     * Sound errors are ignored; the vibrator is kept so stopNotification can cancel it.
     */
    private void playNotification(int notificationId, boolean vibrate, boolean sound, int vibrationLevel, int repeat) {
        if (sound) {
            try {
                mediaPlayer = NotificationHelper.getMediaPlayer(getBaseContext(), notificationId, repeat);
                if (mediaPlayer != null)
                    mediaPlayer.start();
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException ignored) {
            }
        }
        if (vibrate)
            vibrator = NotificationHelper.getVibrator(getBaseContext(), notificationId, repeat, vibrationLevel);
    }

    /**
     * Stops and releases the player, then cancels the vibrator, each in its own try so a failure
     * in one still lets the other run.
     */
    private void stopNotification() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (IllegalStateException ise) {
                Log.e(TAG, ise.getMessage());
            }
            mediaPlayer = null;
        }
        if (vibrator != null) {
            try {
                vibrator.cancel();
                vibrator = null;
            } catch (IllegalStateException ise) {
                Log.e(TAG, ise.getMessage());
            }
        }

    }

    /**
     * Closes any print question still open, then asks about a receipt only when printing is
     * enabled in settings; otherwise metering ends at once.
     */
    private void showReceiptDialog() {
        Log.d(TAG, "showReceiptDialog Called.");

        closeReceiptDialog();
        runOnUiThread(new Runnable() {
            public void run() {
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(HackneyActivity.this);
                final String printerEnableKey = getString(R.string.pref_printer_device_enable_key);
                boolean isPrintingEnable = sharedPreferences.getBoolean(printerEnableKey, false);
                if (isPrintingEnable) {
                    try {
                        // A one-time alert with a short vibration draws the driver to the
                        // question.
                        playNotification(NotificationHelper.ALERT_OR_ERROR, true, true, NotificationHelper.VIBRATOR_SHORT, NotificationHelper.NOT_REPEAT);

                        showDialog(5);
                    } catch (Exception ex) {
                        Log.e(TAG, ex.toString());
                    }
                } else
                    StopAutoFareCalculation();
            }
        });
    }

    private void closeReceiptDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    dismissDialog(5);
                } catch (IllegalArgumentException iea) {

                }

            }
        });
    }

    /**
     * The printer setting holds three comma-separated integers. A model of 0, the default, means
     * not configured; it and a printer not yet discovered end metering after the error dialog.
     */
    private void printReceipt() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(HackneyActivity.this);
        final String model = getString(R.string.pref_printer_device_model_key);
        // The default "0,0,0" leads to the not-configured error.
        String printerModel = sharedPreferences.getString(model, "0,0,0");
        final String[] printerParams = printerModel.split(",");

        UIHelper uiHelper = new UIHelper(this);
        try {
            DialogInterface.OnClickListener onClickEvent = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                    StopAutoFareCalculation();
                }
            };

            if (printerParams.length != 3 || Integer.parseInt(printerParams[0]) == 0) {
                uiHelper.showErrorDialogOnGuiThread("Printer Model is not configured", onClickEvent);
                return;
            }
            if (TextUtils.isEmpty(PrinterSettingUtil.getFriendlyName(HackneyActivity.this))) {
                uiHelper.showErrorDialogOnGuiThread("Printer is not discovered yet. Kindly use Discover Printer option in Settings to configure it properly.", onClickEvent);
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "printReceipt", e);
        }


        final String keyCurrencySymbol = getString(R.string.pref_printer_device_currency_symbol_key);
        boolean printCurrencySymbol = sharedPreferences.getBoolean(keyCurrencySymbol, false);

        // For a setting of "3,1,2", modelId is 3, setting1 is 1 and setting2 is 2.
        int modelId = Integer.parseInt(printerParams[0]);
        int setting1 = Integer.parseInt(printerParams[1]);
        int setting2 = Integer.parseInt(printerParams[2]);

        String companyName = PDASettings.getMsCompanyName();

        String printingDate = "";
        String printingTime = "";


        Date pDate = new Date();
        try {
            // Both strings come from one Date, so date and time agree; the time uses a 12-hour
            // clock with an AM/PM marker.
            printingDate = DateUtil.toStringFormattedDateTime(pDate, "dd-MM-yyyy");
            printingTime = DateUtil.toStringFormattedDateTime(pDate, "hh:mm aa");
        } catch (java.text.ParseException e) {
            Log.e(TAG, e.toString());
            printingTime = "";
        }
        String CustomerName = currentJob.get_customerName() == null ? "N/A" : currentJob.get_customerName();
        String JobNo = String.valueOf(currentJob.get_Id());
        // A missing pickup or first destination prints as "HACKNEY"; missing later destinations
        // print blank.
        String PickUpAddress = currentJob.getpickUpPoint() == null ? "HACKNEY" : currentJob.getpickUpPoint().getFullAddress();
        String Destination1 = currentJob.getdestinationPoint1() == null ? "HACKNEY" : currentJob.getdestinationPoint1().getFullAddress();
        String Destination2 = currentJob.getdestinationPoint2() == null ? "" : currentJob.getdestinationPoint2().getFullAddress();
        String Destination3 = currentJob.getdestinationPoint3() == null ? "" : currentJob.getdestinationPoint3().getFullAddress();
        String Destination4 = currentJob.getdestinationPoint4() == null ? "" : currentJob.getdestinationPoint4().getFullAddress();
        String TotalDistance = String.format(Locale.getDefault(), "%.2f", currentJob.getTotalMiles());
        String DriverUnit = PDASettings.getDistanceUnit();
        String Currency = printCurrencySymbol ? PDASettings.getPriceSymble() : "";
        int waitingTimeInSec = currentJob.getTotalWaitingTimeInSec();
        // 125 seconds prints as 2:05.
        String WaitingTime = ((waitingTimeInSec / 60) + ":" + ((waitingTimeInSec % 60) < 10 ? "0" + (waitingTimeInSec % 60) : (waitingTimeInSec % 60)));
        String WaitingCost = String.format(Locale.getDefault(), "%.2f", currentJob.getTotalWaitingCost());
        String ExtraCharges = String.format(Locale.getDefault(), "%.2f", currentJob.get_extraCharges());
        String Surcharge = String.format(Locale.getDefault(), "%.2f", currentJob.get_Surcharge());
        String DistanceCost = String.format(Locale.getDefault(), "%.2f", currentJob.getFareForMiles());
        String TotalFare = String.format(Locale.getDefault(), "%.2f", currentJob.getFinalTotalFare());

        // An empty message means success and ends metering; any other message is shown as a toast
        // and metering stays running.
        IPrintCallback printCallback = new IPrintCallback() {
            @Override
            public void PrintCompleted(final String message) {
                if (TextUtils.isEmpty(message)) {
                    StopAutoFareCalculation();
                } else {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(HackneyActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        };

        Bundle bundle = new Bundle();
        // Both report objects are built on the same bundle.
        ReportConfiguration reportConfig = new ReportConfiguration(bundle, setting1, modelId, setting2, 5, 3, 4, 1, 0, 2, 0, 3, 0, 4);
        ReportDetail reportDetail = new ReportDetail(bundle, reportConfig, pDate, companyName, printingDate, printingTime, CustomerName, JobNo, PickUpAddress, Destination1, Destination2, Destination3, Destination4, TotalDistance, DriverUnit, Currency, WaitingTime, WaitingCost, Surcharge, ExtraCharges, DistanceCost, TotalFare);

        new JobReceiptPrint().print(this, reportDetail, printCallback);

    }


    // Callback from the socket server when jobs were forcefully updated.
    public void updateJobQueue(JSONObject updateStatus) {
        if (updateStatus != null) {
            // currentJob is cleared before the dialog appears, so the listener stops adding
            // distance at once. The dialog's OK then resets the display without a success toast.
            currentJob = null;
            IsJobStatusChangedForcefully = true;
            runOnUiThread(new Runnable() {
                public void run() {
                    StatusUpdated = getString(R.string.jobs_updated_disconnection);
                    showAlertDialog();
                }
            });
        }
    }

    /**
     * Builds the status text from a "jobStatus" reply: "R" adds completed, "Recall" recalled and
     * "Cancel" cancelled, compared after trimming and ignoring case; other values, or a reply that
     * cannot be read, leave only the prefix.
     */
    protected void setJobStatusChangeDetails(String jsonResponse) {
        Log.i(TAG, "setJobStatusChangeDetails() called...");
        String msg = getString(R.string.status_message);
        String jobStatus = "";
        try {
            JSONTokener tokener = new JSONTokener(jsonResponse);
            JSONObject finalResult = (JSONObject) tokener.nextValue();
            jobStatus = finalResult.getString("jobStatus");
        } catch (JSONException ex) {
            Log.e(TAG, "JSON Error : " + ex.getMessage());
        }
        if (jobStatus.trim().compareToIgnoreCase("R") == 0)
            msg += " " + getString(R.string.status_completed);
        else if (jobStatus.trim().compareToIgnoreCase("Recall") == 0)
            msg += " " + getString(R.string.status_recalled);
        else if (jobStatus.trim().compareToIgnoreCase("Cancel") == 0) {
            msg += " " + getString(R.string.status_canceled);
        }

        StatusUpdated = msg;
        showAlertDialog();
    }


    /**
     * Copies the screen's fields into the bundle and then writes that same bundle to preferences.
     * The static rates and peak windows go with it so a restarted process keeps charging at the
     * same rates.
     */
    private void saveJobStatetoBundle(Bundle savedInstanceState) {
        Log.d(TAG, "saveJobStatetoBundle");

        if (savedInstanceState == null) {
            return;
        }
        // Keys must match those read in restoreJobStatefromBundle.
        savedInstanceState.putSerializable("currentJobStatus", currentJobStatus);
        savedInstanceState.putString("StatusUpdated", StatusUpdated);
        savedInstanceState.putBoolean("showDialogtoStopWaiting", showDialogtoStopWaiting);
        savedInstanceState.putParcelable("lastLocation", lastLocation);
        savedInstanceState.putBoolean("isFirstLocation", isFirstLocation);
        savedInstanceState.putBoolean("isLocationChangeStarted", isLocationChangeStarted);
        savedInstanceState.putBoolean("isLocationChangeStartedByWT", isLocationChangeStartedByWT);
        savedInstanceState.putBoolean("showDialogtoStopWaiting", showDialogtoStopWaiting);

        savedInstanceState.putString("txtFare", txtFare);

        savedInstanceState.putBoolean("_vehicleInitialized", _vehicleInitialized);
        savedInstanceState.putString("_VehicleDescription", _VehicleDescription);
        savedInstanceState.putDouble("_MinFare", _MinFare);
        savedInstanceState.putDouble("_MinMileage", _MinMileage);
        savedInstanceState.putDouble("_MileageRate", _MileageRate);
        savedInstanceState.putDouble("_WaitRate", _WaitRate);


        savedInstanceState.putDouble("_PeakTimeMinFare", _PeakTimeMinFare);
        savedInstanceState.putDouble("_PeakTimeMinMileage", _PeakTimeMinMileage);
        savedInstanceState.putDouble("_PeakTimeMileageRate", _PeakTimeMileageRate);
        savedInstanceState.putDouble("_PeakTimeWaitRate", _PeakTimeWaitRate);
        savedInstanceState.putString("_PeakTimeStart1", _PeakTimeStart1);
        savedInstanceState.putString("_PeakTimeStart2", _PeakTimeStart2);
        savedInstanceState.putString("_PeakTimeStart3", _PeakTimeStart3);
        savedInstanceState.putString("_PeakTimeStart4", _PeakTimeStart4);
        savedInstanceState.putString("_PeakTimeEnd1", _PeakTimeEnd1);
        savedInstanceState.putString("_PeakTimeEnd2", _PeakTimeEnd2);
        savedInstanceState.putString("_PeakTimeEnd3", _PeakTimeEnd3);
        savedInstanceState.putString("_PeakTimeEnd4", _PeakTimeEnd4);

        savedInstanceState.putBoolean("isMeterStarted", isMeterStarted);
        savedInstanceState.putBoolean("backButtonEnabled", backButtonEnabled);

        savedInstanceState.putBoolean("btnStartStopMererEnabled", btnStartStopMeter.isEnabled());

        // Preferences get the bundle each time state is saved, in addition to the save done on
        // every fare refresh.
        saveBundleToPreferences(savedInstanceState, this.getApplicationContext());
    }

    /**
     * Applies a saved bundle back onto the fields and views, fetches the location provider again
     * and re-registers the listener if the meter was running.
     */
    private void restoreJobStatefromBundle(Bundle savedInstanceState) {
        Log.d(TAG, "restoreJobStatefromBundle");
        if (savedInstanceState == null) {
            return;
        }
        StatusUpdated = savedInstanceState.getString("StatusUpdated");
        currentJobStatus = (JobStatus) savedInstanceState.getSerializable("currentJobStatus");
        lastLocation = (Location) savedInstanceState.getParcelable("lastLocation");
        showDialogtoStopWaiting = savedInstanceState.getBoolean("showDialogtoStopWaiting");
        isFirstLocation = savedInstanceState.getBoolean("isFirstLocation");
        isLocationChangeStarted = savedInstanceState.getBoolean("isLocationChangeStarted");
        isLocationChangeStartedByWT = savedInstanceState.getBoolean("isLocationChangeStartedByWT");

        txtFare = savedInstanceState.getString("txtFare");

        _vehicleInitialized = savedInstanceState.getBoolean("_vehicleInitialized");
        _VehicleDescription = savedInstanceState.getString("_VehicleDescription");
        _MinFare = savedInstanceState.getDouble("_MinFare");
        _MinMileage = savedInstanceState.getDouble("_MinMileage");
        _MileageRate = savedInstanceState.getDouble("_MileageRate");
        _WaitRate = savedInstanceState.getDouble("_WaitRate");

        _PeakTimeMinFare = savedInstanceState.getDouble("_PeakTimeMinFare");
        _PeakTimeMinMileage = savedInstanceState.getDouble("_PeakTimeMinMileage");
        _PeakTimeMileageRate = savedInstanceState.getDouble("_PeakTimeMileageRate");
        _PeakTimeWaitRate = savedInstanceState.getDouble("_PeakTimeWaitRate");
        _PeakTimeStart1 = savedInstanceState.getString("_PeakTimeStart1");
        _PeakTimeStart2 = savedInstanceState.getString("_PeakTimeStart2");
        _PeakTimeStart3 = savedInstanceState.getString("_PeakTimeStart3");
        _PeakTimeStart4 = savedInstanceState.getString("_PeakTimeStart4");
        _PeakTimeEnd1 = savedInstanceState.getString("_PeakTimeEnd1");
        _PeakTimeEnd2 = savedInstanceState.getString("_PeakTimeEnd2");
        _PeakTimeEnd3 = savedInstanceState.getString("_PeakTimeEnd3");
        _PeakTimeEnd4 = savedInstanceState.getString("_PeakTimeEnd4");

        isMeterStarted = savedInstanceState.getBoolean("isMeterStarted");
        backButtonEnabled = savedInstanceState.getBoolean("backButtonEnabled");

        btnStartStopMeter.setEnabled(savedInstanceState.getBoolean("btnStartStopMererEnabled"));
        btnStartStopMeter.invalidate();

        //Re-enable job handling
        objCmsLocationProvider = LocationPollerHelper.getCmsLocationProvider(this, objOnLocationChangeListener);
        if (objCmsLocationProvider == null) {
            Log.e(TAG, "onCreate >> objCmsLocationProvider is null ");
        }

        if (isMeterStarted)
            btnStartStopMeter.setText(R.string.Stop_Meter);
        else
            btnStartStopMeter.setText(R.string.Start_Meter);
        // Flagging a position change keeps the waiting menu off until the listener reports a
        // stationary fix.
        ClientData.setPositionChanged(true);
        invalidateOptionsMenu();
        setFare();

        // isListenerAdded guards against a second registration when the listener is already in
        // place.
        if (isMeterStarted && !isListenerAdded) {
            addLocationChangeListener();
        }
    }

    /**
     * Flattens the bundle into a Parcel, turns its bytes into Base64 text and commits it
     * synchronously under "parcel", replacing the previous copy. The parcel is recycled in all
     * cases; an IOException leaves the stored copy unchanged.
     */
    private void saveBundleToPreferences(Bundle savedInstanceState, Context context) {
        Log.d(TAG, "saveBundleToPreferences()");
        if (savedInstanceState == null) {
            return;
        }
        String marshallString = null;
        Parcel pc1 = Parcel.obtain();
        try {
            savedInstanceState.writeToParcel(pc1, 0);
            ByteArrayOutputStream byteArrayOutStream = new ByteArrayOutputStream();
            IOUtils.write(pc1.marshall(), byteArrayOutStream);

            marshallString = Base64.encodeToString(byteArrayOutStream.toByteArray(), Base64.DEFAULT);
        } catch (IOException ex) {
            Log.e(HackneyActivity.this.getClass().getSimpleName(), ex.toString(), ex);
        } finally {
            pc1.recycle();
        }
        if (marshallString != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_SAVED_HACKNEY_JOB, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = settings.edit();
            prefEditor.putString("parcel", marshallString);
            prefEditor.commit();
        }
    }

    /**
     * Reverses saveBundleToPreferences; returns null when nothing has been stored.
     */
    private Bundle restoreBundleFromPreferences(Context context) {
        Bundle savedInstanceState = null;
        SharedPreferences settings = context.getSharedPreferences(PREFS_SAVED_HACKNEY_JOB, Context.MODE_PRIVATE);
        String marshallString = settings.getString("parcel", null);
        if (marshallString != null) {
            Parcel pc1 = Parcel.obtain();
            try {
                byte[] b = Base64.decode(marshallString, Base64.DEFAULT);
                pc1.unmarshall(b, 0, b.length);
                pc1.setDataPosition(0); //Should call dataPosition after unmarshall.
                savedInstanceState = pc1.readBundle();
            } finally {
                pc1.recycle();
            }
        }
        return savedInstanceState;
    }

    /**
     * Serializes the whole job with Java serialization into a private file, overwriting any
     * earlier copy; failures are only logged.
     */
    private void saveJobtoFile(Context context) {
        Log.d(TAG, "saveJobtoFile()");

        FileOutputStream fos = null;
        try {

            fos = context.openFileOutput("SavedHackneyJobBundle.ser", Context.MODE_PRIVATE);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(currentJob);
                oos.close();
            } catch (IOException ioe) {
                Log.e(TAG, ioe.toString());
            }

        } catch (FileNotFoundException e) {
            Log.e(TAG, e.toString());
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }

        }


    }

    /**
     * Reads the serialized job and merges it into the existing currentJob through updateJob, so
     * currentJob must already be set, as restore checks. A missing file is the normal case when no
     * job was saved and is logged at debug level.
     */
    private void restoreJobfromFile(Context context) {
        FileInputStream fis;
        try {
            fis = context.openFileInput("SavedHackneyJobBundle.ser");
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);

                Job savedJob = (Job) ois.readObject();
                Log.w(TAG, "restoreJob >> " + savedJob.printJob());
                currentJob.updateJob(savedJob);
                Log.w(TAG, "currentJob >> " + currentJob.printJob());
                ois.close();
            } catch (StreamCorruptedException sce) {
                Log.e(TAG, sce.toString());
            } catch (IOException ex) {
                Log.e(TAG, ex.toString());
            } catch (ClassNotFoundException ex) {
                Log.e(TAG, ex.toString());
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, e.toString());
        }

    }


    /**
     * Called from every setFare, so the job is written to both stores after each counted move and
     * each waiting-minute refresh.
     */
    private void save(Context context) {
        if (currentJob == null)
            return;
        Log.d(TAG, "save() Started");
        //Save Job to SharedPreference
        saveBundleToPreferences(currentJob.getCurrentState(), context);
        //Save Job to File
        saveJobtoFile(context);
        Log.d(TAG, "save() Completed");
    }

    /**
     * The file restores the job's fields first; the bundle from preferences then replaces its
     * current state.
     */
    private void restore(Context context) {
        if (currentJob != null) {
            Log.d(TAG, "Job found restoring State Started.");
            //Restore Job form A file
            restoreJobfromFile(context);
            //Restore Job from Shared Preferences.
            Bundle state = restoreBundleFromPreferences(context);
            if (state != null && currentJob != null)
                currentJob.setCurrentState(state);
            else {
                Log.w(TAG, "restore() currentState is null");
            }
            Log.d(TAG, "Job found restoring State Completed.");
        }
    }

    /**
     * Removes both persisted copies; called once a completion reaches the server and when the
     * server forces a status change.
     */
    private void removeFileOfSavedJob(Context context) {

        Boolean isFileDeleted = context.deleteFile("SavedHackneyJobBundle.ser");
        if (isFileDeleted)
            Log.d(TAG, "File deleted successfully.");

        SharedPreferences settings = context.getSharedPreferences(PREFS_SAVED_HACKNEY_JOB, Context.MODE_PRIVATE);
        boolean isPrefDeleted = settings.edit().remove("parcel").commit();

        if (isPrefDeleted)
            Log.d(TAG, "Shared Preferences deleted successfully.");

    }


    /**
     * Handles a server-forced status change from the socket callback. The job id comes from the
     * message's JSON object, 0 when absent, and the raw message is parsed again as a validity
     * check. Metering stops only when that id matches the current job.
     */
    private void updateJobForcefully(SocketOperationMessage updateJobStatus) throws JSONException {
        Log.d(TAG, "Hackney updateJobForcefully() start!");
        String message = updateJobStatus.getSocketMessage();
        int jobId = 0;
        if (updateJobStatus.getJsonObject().has("jobId"))
            jobId = updateJobStatus.getJsonObject().getInt("jobId");

        //Check valid JSON String.
        JSONTokener tokener = new JSONTokener(message);
        JSONObject finalResult = (JSONObject) tokener.nextValue();

        if (finalResult == null) {
            throw new JSONException("JSON string is not valid.");
        }

        Log.d(TAG, "Status has been changed forcefully of Job :"
                + (finalResult.has("jobId") ? finalResult.getString("jobId") : "0")
                + " to [" + message + "]");


        String msg = getString(R.string.status_message);
        String jobStatus = "";
        try {
            jobStatus = finalResult.getString("jobStatus");
        } catch (JSONException ex) {
            Log.e(TAG, "JSON Error : " + ex.getMessage());
        }
        // Unlike setJobStatusChangeDetails, only "R" and "Cancel" add a word here.
        if (jobStatus.trim().compareToIgnoreCase("R") == 0)
            msg += " " + getString(R.string.status_completed);
        else if (jobStatus.trim().compareToIgnoreCase("Cancel") == 0)
            msg += " " + getString(R.string.status_canceled);

        StatusUpdated = msg;
        // Set before processStatusUpdate so StopAutoFareCalculation skips the success toast.
        IsJobStatusChangedForcefully = true;


        if (jobId == currentJob.get_Id()) {
            processStatusUpdate();
        }
        Log.d(TAG, "Hackney updateJobForcefully() complete!");
    }

    /**
     * Stops metering without asking and deletes the saved job so it is not restored.
     */
    private void processStatusUpdate() {
        Log.w(TAG, "Jobs status change forcefully Forcefully.");
        StopAutoFareCalculation();
        removeFileOfSavedJob(this);
    }


    /**
     * Shows the status text in a separate message box activity, started from the application
     * context with FLAG_ACTIVITY_NEW_TASK.
     */
    private void showCustomAlertDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                MessageBoxParameters msgBoxParams = new MessageBoxParameters();
                msgBoxParams.setMessageId(MessageBoxActivity.MESSAGE_BOX);
                msgBoxParams.setTitle(getString(R.string.status));
                msgBoxParams.setMessage(StatusUpdated);

                Intent msgBoxActivity = new Intent(getApplicationContext(), MessageBoxActivity.class);
                msgBoxActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                msgBoxActivity.putExtras(msgBoxParams.getBundle());
                startActivity(msgBoxActivity);

            }
        });
    }


    //!
    //! Socket communication with server.
    //!
    static class HackneyState extends AbstractSocketCallback {
        /**
         * The screen that receives socket replies and the bound-service event; attach lets another
         * instance take over this callback.
         */
        HackneyActivity activity = null;

        public HackneyState(SocketOperations operation, HackneyActivity activity) {
            super(operation, activity, true);
            this.activity = activity;
        }

        void attach(HackneyActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once the network service is bound, wire up the UI handlers.
            super.onServiceConnected(className, service);
            // super runs first so the service binder is available before registeredUIEventHandlers
            // may use it.
            this.activity.registeredUIEventHandlers();
        }

        /**
         * Routes each registered socket reply to the activity. UpdateStatus replies, though
         * registered in onCreate, reach the default branch and are only logged.
         */
        @Override
        public void Callback(SocketOperationMessage socketData, SocketOperations socketOperation) {
            switch (socketOperation) {
                case GetVehicleDetails: {
                    this.activity.setVechicleDetails(socketData.getSocketMessage());
                    break;
                }
                case CreateHackneyJob: {
                    try {
                        // The reply must carry an integer "JobId"; otherwise JSONException is
                        // thrown and the catch below resets the meter.
                        this.activity.UpdateJobsDetails(socketData.getJsonObject().getInt("JobId"));
                        // Automatic waiting starts only after the job exists on the server.
                        if (!activity.isManualWaitTimeEnabled)
                            this.activity.startWaitingService();
                    } catch (JSONException e) {
                        final HackneyActivity activity = this.activity;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // No job was created, so the meter is left stopped at zero.
                                activity.isMeterStarted = false;
                                activity.btnStartStopMeter.setText(R.string.Start_Meter);
                                activity.clear();
                                Toast.makeText(activity, "Unable to create Hackney Job due to unknown reason.", Toast.LENGTH_LONG).show();
                            }
                        });
                        Log.e(TAG, "JSON Exception at " + "CreateHackneyJob" + ": Callback() " + e.getMessage());
                    }
                    break;
                }
                case ForceStatusChange: {
                    try {
                        // Only JSONException is caught here; other exceptions from
                        // updateJobForcefully pass to the caller of Callback.
                        this.activity.updateJobForcefully(socketData);
                    } catch (JSONException ex) {
                        Log.e(TAG, "JSON Error at ForceStatusChange : " + ex.getMessage());
                    }
                    break;
                }
                default: {
                    Log.d(TAG, "Not implemented Socket Operation : " + socketOperation);
                    break;
                }
            }
        }
    }

}
