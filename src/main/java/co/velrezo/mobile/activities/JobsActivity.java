/*
 * Drives the driver's screen for the job at the head of ClientData's queue, moving it through
 * Assigned, At_Pick_Up, OnBoard, further drop-offs and Completed as the status button is pressed.
 * Binding to NetworkService through the nested JobsState registers the UI handlers once the
 * service connects. The same callback delivers job updates, job reloads and forced status changes;
 * forced changes go into a static queue and are handled one at a time. Location fixes feed
 * drive-as-directed mileage, stop-waiting prompts and auto pickup, while Handler runnables poll
 * for pickup, on-board reminders and the waiting display. Completion passes through payment,
 * signature and receipt screens via onActivityResult, and finishCurrentJob then loads the next job
 * or closes the screen.
 */
package co.velrezo.mobile.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.velrezo.cms_common.NotificationHelper;
import co.velrezo.cms_common.logcat.Log;
import co.velrezo.cms_common.util.AndroidUtil;
import co.velrezo.cms_common.util.DateUtil;
import co.velrezo.cms_common.util.PrinterSettingUtil;
import co.velrezo.cms_common.util.UIHelper;
import co.velrezo.mobile.AbstractSocketCallback;
import co.velrezo.mobile.CMSApplication;
import co.velrezo.mobile.CMSPreferencesUtil;
import co.velrezo.mobile.ICallback;
import co.velrezo.mobile.R;
import co.velrezo.mobile.SocketOperationMessage;
import co.velrezo.mobile.SocketOperations;
import co.velrezo.mobile.activities.stripePay.StripePayActivityKt;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.Job;
import co.velrezo.mobile.data.JobPointInfo;
import co.velrezo.mobile.data.JobStatus;
import co.velrezo.mobile.data.MessageBoxParameters;
import co.velrezo.mobile.data.PDASettings;
import co.velrezo.mobile.data.StatusChange;
import co.velrezo.mobile.locationpoller.ICmsLocationProvider;
import co.velrezo.mobile.locationpoller.LocationPollerHelper;
import co.velrezo.mobile.locationpoller.LocationPollerResult;
import co.velrezo.mobile.locationpoller.OnLocationChangeListener;
import co.velrezo.mobile.navigation.NavigationHelper;
import co.velrezo.mobile.services.AutomateWaitingTime;
import co.velrezo.mobile.services.CMSServiceBinder;
import co.velrezo.mobile.services.NetworkService;
import co.dorvalin.cmsmobile.navigation.NavigationRoute;
import co.dorvalin.cmsmobile.zebra.IPrintCallback;
import co.dorvalin.cmsmobile.zebra.ReportConfiguration;
import co.dorvalin.cmsmobile.zebra.ReportDetail;
import co.dorvalin.cmsmobile.zebra.reports.JobReceiptPrint;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements OnTouchListener so that horizontal swipes on the destination flipper move between the
 * pickup page and the drop-off pages.
 */
public class JobsActivity extends AppCompatActivity implements OnTouchListener {

    private static final String TAG = "JobsActivity";

    /**
     * Request codes for startActivityForResult, read back by the single switch in
     * onActivityResult; REQUEST_PHONE_CALL is the permission request code checked in
     * onRequestPermissionsResult. Codes within one switch must stay distinct.
     */
    private static final int FARE_DETAILS_ACTIVITY = 1;
    private static final int CREDIT_CARD_ACTIVITY = 2;
    private static final int SIGNATURE_ACTIVITY = 3;
    private static final int REQUEST_ENABLE_BT = 10;
    private static final int REQUEST_PHONE_CALL = 6;
    private static final int STRIPE_PAY_REQUEST_CODE = 5;

    /**
     * Holds one page per job point, built in updateFlipper. Index 0 is the pickup and index n is
     * drop-off n, so the page index and _currentAddress use the same numbering.
     */
    private ViewFlipper destinationFlipper;
    /**
     * X coordinate of the last ACTION_DOWN; onTouch compares it with the ACTION_UP position to
     * decide the swipe direction.
     */
    private float downXValue;
    private Button btnJobStatus;
    private ImageButton btnJobRoute;
    private Button btnShowWaitTimeDialog; // <-- Automated wait time ui
    private TextView passengerName;
    private ImageView ivAgentFee;
    private TextView jobTime;
    private TextView jobFare, numberOfJobs;
    private Button btnCurrency;
    private Button btnUpdatePrice;
    /**
     * Service connection and socket callback. It is created in onCreate and closed and nulled in
     * onDestroy, so worker threads check it for null before calling the service.
     */
    private JobsState jobsState;

    /**
     * Countdown for updateFlipper: setJobDetails sets it to totalDestinations, and each page built
     * decrements it until it passes 0.
     */
    private int destinationsCounter;

    private String txtPassengerName;
    private String txtFlightDetails;
    private String txtSuitcase;
    private String txtNumberOfPassengers;
    private String txtComments;
    private String txtPayment;
    private String txtVehicle;
    private String txtContact;
    /**
     * Caption, address and post code of the page being built; setFlipperDetails fills them for
     * _currentAddress from the cached pickup and drop-off strings, and updateFlipper reads them.
     */
    private String txtAddressCaption;
    private String txtCurrentAddress;
    private String txtPostCode;
    private String txtJobTime;
    private String txtFare;
    private String txtPickup;
    private String txtPickupPostCode;
    private String txtDropoff;
    private String txtDropoffPostCode;
    private String txtDropoff2;
    private String txtDropoff2PostCode;
    private String txtDropoff3;
    private String txtDropoff3PostCode;
    private String txtDropoff4;
    private String txtDropoff4PostCode;
    private String txtAccountName;
    /**
     * Only dismissed and cleared by closeDialog, just before the status alert is shown.
     */
    private AlertDialog JobAcceptanceDialog;
    /**
     * Public static views are reassigned by setControls each time the layout is bound;
     * setFareDetails writes the elapsed waiting time here as m:ss.
     */
    public static TextView tvWaitTime; // <-- Automated wait time ui
    private TextView tvWaitAndReturn; // <-- Automated wait and rtn ui
    private TextView tvPaymentType; // <-- Automated wait and rtn ui
    private TextView tvSpecialInstruction;
    /**
     * Created anew whenever the waiting display starts; mUpdateTimeTask reposts itself on it every
     * second until its callbacks are removed.
     */
    private Handler mHandler; // <-- Automated wait time ui
    /**
     * Number of drop-off points from Job.DestinationsCount. Flipper pages run from 0 to
     * totalDestinations, and a destination index above it means the last drop-off has been passed.
     */
    private int totalDestinations;
    /**
     * Shown while extra waiting runs and hidden when it stops; onResume, the wait-time button and
     * the WaitTimer receiver all toggle it.
     */
    public static LinearLayout waitTimeLayout; // <-- Automated wait time ui
    private MenuItem callItem;

    // Properties
    private boolean isAccountJob;

    /**
     * Text of status dialog 0; set from job updates and status changes, and reapplied in
     * onPrepareDialog because the dialog object is reused.
     */
    private String StatusUpdated;
    /**
     * Raw status code of the change being processed, such as R or OB; processStatusChange resets
     * it to empty after each change.
     */
    private String Status = "";
    private String landlineNumber = "";
    /**
     * True only while bindService succeeded and doUnbind has not run; doUnbind checks it before
     * calling unbindService.
     */
    boolean isBinded = false;
    boolean isListenerAdded = false;
    /**
     * Set when the server forces a status change or the job reports FCJ; finishCurrentJob then
     * skips its success toast once and clears the flag.
     */
    boolean isForceFullyStatusChanged = false;
    /**
     * True once At_Pick_Up was sent or read from the server. It gates the waiting-time menu and
     * the near-to-pickup feature, and it is saved across restarts.
     */
    boolean isAtPickup = false;
    /**
     * Index of the job point in focus: 0 is the pickup and 1 to totalDestinations are the
     * drop-offs. Swipes, status presses and flipper rebuilds all move it, and OnBoard and
     * Next_Destination send it to the server.
     */
    private int _currentAddress = 0;
    /**
     * Local progress of the job. The status button's label and action follow it, and
     * setCurrentJobStatus can move it forward from the job's server code.
     */
    private JobStatus currentJobStatus = JobStatus.Assigned;
    private Job currentJob;
    /**
     * Id used in server status calls. setJobDetails takes it from the job, and an UpdateJobDetails
     * message sets it from its jobId field.
     */
    private int jobId;

    // Last Location
    private Location lastLocation; // <-- Extra miles charges ui
    /**
     * Last fix sampled by isVehicleMoving. It is kept apart from lastLocation, which the location
     * listener moves only after a change beyond the threshold.
     */
    private Location previousLocation;

    // Number of jobs in queue ui
    private int currentNumberOfJobsInQueue = 0;
    /**
     * Queue size at the last setNumberOfJobs call. A drop below it while jobId differs from the
     * shown job resets the status to Assigned.
     */
    private int previousNumberOfJobsInQueue = 0;

    // Show Special Instruction
    private boolean showSpecialInstructionAnimation = true;
    /**
     * Gate that lets only one queued status change be processed at a time. It is cleared when
     * processing starts and set again in processStatusChange before the next change is fetched.
     */
    private boolean showStatusChangeDialog = true;

    // sounds and vibration
    MediaPlayer mediaPlayer;
    /**
     * Player and vibrator from the last playNotification call; stopNotification stops them,
     * releases them and nulls them.
     */
    Vibrator vibrator;

    /**
     * True while this activity has added a location listener; addLocationChangeListener sets it
     * and removeLocationChangeListener clears it.
     */
    private boolean isLocationChangeStarted = false; // <-- Extra miles charges ui
    /**
     * True when onResume added the listener only because manual extra waiting was running, so
     * ending the wait or opening the waiting screen also removes it.
     */
    private boolean isLocationChangeStartedByWT = false; // <-- Extra miles charges with waiting time ui
    /**
     * While true and extra waiting is running, an accepted location change ends the wait through
     * stopWaiting. The flag is cleared first, so one move triggers it only once.
     */
    private boolean showDialogtoStopWaiting = false;
    /**
     * Whether the status button may be pressed. It is false while a completion or no-show call is
     * in flight, and it is restored on failure or when the job is finished.
     */
    private boolean enableJobstatusChange = true;
    /**
     * Set the first time registeredUIEventHandlers runs. Until then onResume does not send
     * resultStatus; registeredUIEventHandlers sends it itself on that first run.
     */
    private boolean serviceConnected = false; // <-- Automated wait time ui

    // For WaitTime
    private boolean isManualWaitTimeEnabled; // <-- Automated wait time ui
    /**
     * True after AutomateWaitingTime was started from here. onStart and stopWaitingService reset
     * it, so setCurrentJobStatus may start the service again.
     */
    private boolean isWaitServiceStarted; // <-- Automated wait time ui

    // Auto pickup process
    private boolean autoPickupCompleted = false;
    /**
     * Runs mUpdateAutoPickupEnableTask every 10 seconds while auto pickup is pending. Its
     * callbacks are removed once pickup is confirmed, on resume when polling is not needed, and in
     * onDestroy.
     */
    private Handler autoPickupEnableHandler;

    // OnBoard Notification default threshold (65 sec)
    private int onBoardNotificationThresholdMillis = 65000;

    private String secondPartOfPostCode = "";

    // Near to pickup feature variables
    private boolean pickupLatLngAvailable = false;
    /**
     * Set once the pickup check passed or the server moved the job past Assigned; isAtPickup then
     * confirms at once without GPS checks. Together with pickupLatLngAvailable it is saved across
     * restarts.
     */
    private boolean isAtPickupValidated = false;

    // Helper classes
    private ICmsLocationProvider objCmsLocationProvider = null;

    /**
     * Static FIFO of forced status changes and recalls, so it outlives one activity instance. The
     * queue methods below lock jobStatusChangeQueueLock, onDestroy clears the queue, and
     * onRestoreInstanceState replaces it from the saved bundle.
     */
    private static Queue<StatusChange> jobStatusChangeQueue = new LinkedList<>();
    private static Object jobStatusChangeQueueLock = new Object();


    /**
     * Receives poller results while a listener is added. It ignores empty or 0,0 fixes and takes
     * the first fix as a baseline. It acts only when the move since lastLocation exceeds
     * PDASettings.get_DistanceChangedThreshold: it then flags the position change, may end manual
     * waiting, and for drive-as-directed jobs adds the distance and refreshes the fare.
     */
    private OnLocationChangeListener objOnLocationChangeListener = new OnLocationChangeListener() {

        @Override
        public void LocationChange(LocationPollerResult result) {
            try
            {
                Log.d("----CMS wait service", "locationChange method()");

                Location currentLocation = result.getLocation();
                // A null fix, or one at exactly 0,0, counts as no fix: the position-changed flag
                // is cleared and nothing else is updated.
                if (currentLocation == null || (currentLocation.getLatitude() == 0 && currentLocation.getLongitude() == 0))
                {
                    setPositionChanged(false);
                    Log.d(TAG, "Location is null or Lat/Lng value is zero");
                    return;
                }

                double distanceInMeters;

                // The first fix after StartAutoFareCalculation rearms isFirstLocation only sets
                // the baseline, so distance is never measured from a point stored before tracking
                // started.
                if (isFirstLocation || lastLocation == null)
                {
                    Log.d(TAG, "This is first Location setting last Location to current location.");
                    lastLocation = currentLocation;
                    isFirstLocation = false;
                    return;
                }

                distanceInMeters = currentLocation.distanceTo(lastLocation);

                Log.d(TAG, "Distance change threshold is : " + PDASettings.get_DistanceChangedThreshold());
                Log.d(TAG, "Current distance difference is : " + distanceInMeters);

                // Moves at or below the threshold leave lastLocation where it is, so small steps
                // add up against the old baseline. With a threshold of 50, fixes 30 m and then 60
                // m from the baseline count only on the second, which adds 60 m.
                if (!(distanceInMeters > PDASettings.get_DistanceChangedThreshold()))
                {
                    setPositionChanged(false);
                    return;
                }

                // The baseline moves only after an accepted change. While At_Pick_Up with on-board
                // notification enabled, the position-changed flag is raised on the UI thread.
                lastLocation = currentLocation;
                if (PDASettings.is_OnBoardNotificationEnable() && JobStatus.At_Pick_Up == currentJobStatus){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                setPositionChanged(true);
                            } catch (Exception e) {
                                Log.e(TAG, "LocationChange >> Error", e);
                            }
                        }
                    });
                }

                // Stop Waiting on too much distance change !!!
                if (showDialogtoStopWaiting && currentJob.is_IsExtraWaitingTimeStarted())
                {
                    // A real move during extra waiting ends the wait through stopWaiting, which
                    // runs the configured wait handling on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                setPositionChanged(true);
                                showDialogtoStopWaiting = false;
                                Log.d(TAG, "Stop Waiting Called...");
                                stopWaiting();
                            } catch (Exception e) {
                                Log.e(TAG, "LocationChange >> Error", e);
                            }
                        }
                    });
                }

                // Mileage is added only for drive-as-directed jobs; other jobs stop after the
                // flags above.
                if (!currentJob.is_DriveAsDirected()) return;

                Log.v(TAG, "Location Changed");

                setPositionChanged(true);
                // TotalMobileDistance grows by the accepted distance divided by
                // PDASettings.METERS_IN_MILE. totalFare then reads the job's final fare, which is
                // formatted on this thread and shown on the UI thread.
                currentJob.setTotalMobileDistance(currentJob.getTotalMobileDistance() + (distanceInMeters / PDASettings.METERS_IN_MILE));
                txtFare = String.format("%.2f", totalFare());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            jobFare.setText(txtFare);
                            jobFare.invalidate();
                        } catch (Exception e) {
                            Log.e(TAG, "LocationChange 2 >> Error", e);
                        }
                    }
                });
            }
            catch (Exception ex) {
                Log.e(TAG, "LocationChange", ex);
            }
        }
    };
    /**
     * True until the listener has a baseline fix; saved and restored with the instance state.
     */
    private boolean isFirstLocation = true;

    /**
     * ClientData holds the flag; WaitingTimeMessage reads it to choose the text of the
     * stop-waiting dialog.
     */
    private void setPositionChanged(boolean value) {
        ClientData.setPositionChanged(value);
    }

    /**
     * Also pushes the value to the status button through enableDisableJobButton, which posts to
     * the UI thread, so worker threads can call this.
     */
    private void setEnableJobstatusChange(boolean enableJobstatusChange) {
        this.enableJobstatusChange = enableJobstatusChange;
        enableDisableJobButton();
    }

    /**
     * Runs every 10 seconds from mUpdateAutoPickupEnableTask. When auto pickup is on and not yet
     * done, it measures the distance from the fix to the job's pickup point. Below
     * PDASettings.get_PickupDistanceThresholdMeters it moves the job to At_Pick_Up and marks auto
     * pickup complete. A null fix makes distanceTo throw, and the outer catch logs it.
     */
    private synchronized void autoPickupProcess(Location curLocation) {
        if (PDASettings.is_AutoPickupEnable() && !autoPickupCompleted) {
            Log.d(TAG, "autoPickupProcess() process start!");
            if (currentJob == null) {
                Log.e(TAG, "autoPickupProcess() >> currentJob is null");
                return;
            }

            try {
                double distanceInMeters;
                Location oLocation = new Location("Pickup");
                oLocation.setLatitude(currentJob.getpickUpPoint().getLatitude());
                oLocation.setLongitude(currentJob.getpickUpPoint().getLongitude());

                distanceInMeters = curLocation.distanceTo(oLocation);

                Log.d(TAG, "autoPickupProcess() ==> distance to pickup = " + distanceInMeters);

                // With a threshold of 100, a fix 80 m from pickup triggers At_Pick_Up now, while
                // one 120 m away waits for the next run.
                if (distanceInMeters < PDASettings.get_PickupDistanceThresholdMeters()) {
                    Job pickupJob;
                    pickupJob = ClientData.getCurrentJob();

                    // The run was posted some time ago and the job may have changed since; only
                    // the job that ClientData still reports as current is moved to pickup.
                    if (pickupJob == null || pickupJob.get_Id() != currentJob.get_Id()) {
                        Log.e(TAG, "Current Job Id not matched with Auto Pickup Job Id");
                        return;
                    }
                    Log.d(TAG, "autoPickupProcess() changing JobStatus Assigned to At_Pickup");

                    try {
                        setJobStatusToAtPickup();
                        Log.d(TAG, "Auto Pickup complete!");
                        autoPickupCompleted = true;
                    } catch (NullPointerException npex) {
                        Log.e(TAG, "autoPickupProcess() NullPointerException! ");
                    } catch (Exception ex) {
                        Log.e(TAG, "autoPickupProcess() Exception! ");
                    }

                }
            } catch (Exception ex) {
                Log.e(TAG, "autoPickupProcess() >> " + ex.toString());
            }

            Log.d(TAG, "autoPickupProcess() process completed!");
        }
    }

    /**
     * Compares the fix with the one from the previous call and reports movement when the gap
     * reaches the distance threshold. The first call only stores a baseline and returns false, and
     * a null fix returns false without touching the baseline. The baseline moves on every later
     * call, so movement is judged per polling interval.
     */
    private synchronized boolean isVehicleMoving(Location curLocation) {
        Log.d(TAG, "isVehicleMoving() process start!");
        boolean isVehicleMoving = false;
        double distanceInMeters;
        if (curLocation == null)
            return false;

        if (previousLocation == null) {
            previousLocation = curLocation;
            return false;
        }
        try {
            distanceInMeters = curLocation.distanceTo(previousLocation);
            Log.d(TAG, "isVehicleMoving() ==> distance to previousLocation = " + distanceInMeters);
            previousLocation = curLocation;

            // Uses >= where the location listener uses >, so a move exactly equal to the threshold
            // counts as moving here.
            if (distanceInMeters >= PDASettings.get_DistanceChangedThreshold())
                isVehicleMoving = true;

        } catch (Exception ex) {
            Log.e(TAG, "isVehicleMoving() >> " + ex.toString());
        }

        Log.d(TAG, "isVehicleMoving() process completed!");
        return isVehicleMoving;
    }

    /**
     * Schedules mUpdateOnBoardNotificationTask; onDestroy nulls it, and each post is guarded by a
     * null check.
     */
    private Handler onBoardNotificationHandler;
    private boolean isOnBoardNotificationHandlerStarted = false;

    /**
     * Repeats every 10 seconds while the handler exists. It keeps reposting after auto pickup
     * completes until its callbacks are removed, because autoPickupProcess simply returns early
     * once autoPickupCompleted is set.
     */
    private Runnable mUpdateAutoPickupEnableTask = new Runnable() {
        public void run() {
            try {
                autoPickupProcess(ClientData.getLocation());
                if (autoPickupEnableHandler != null) {
                    autoPickupEnableHandler.postDelayed(mUpdateAutoPickupEnableTask, (10000));
                }
            } catch (NullPointerException npex) {
                Log.e(TAG, "NullPointerException");
            } catch (Exception ex) {
                Log.e(TAG, "Exception");
            }

        }
    };
    /**
     * Polls every 60 seconds while At_Pick_Up. When the vehicle moved by the threshold since the
     * last poll, it shows the on-board dialog 7 and stops polling; otherwise it reposts itself.
     * Answering dialog 7 posts it again.
     */
    private Runnable mUpdateOnBoardNotificationTask = new Runnable() {
        public void run() {
            try {
                if (isVehicleMoving(ClientData.getLocation())) {
                    showOnBoardDialog();
                } else {
                    if (onBoardNotificationHandler != null) {
                        onBoardNotificationHandler.postDelayed(mUpdateOnBoardNotificationTask, (60000));
                    }
                }
            } catch (NullPointerException npex) {
                Log.e(TAG, "NullPointerException");
            } catch (Exception ex) {
                Log.e(TAG, "Exception");
            }

        }
    };

    /**
     * Resets accumulated mileage for drive-as-directed jobs, and clears extra waiting for jobs
     * still Assigned. For drive-as-directed jobs it also rearms the baseline so the next fix is
     * not counted, and it adds a listener only in manual waiting mode.
     */
    private void StartAutoFareCalculation() {
        if (currentJob.is_DriveAsDirected()) {
            // Started fare calculation process
            currentJob.setTotalMobileDistance(0.0d);

            if (currentJobStatus == JobStatus.Assigned) {
                currentJob.set_extraWaiting(0);
            }

            // It is drive as directed job
            ClientData.setPositionChanged(false);
            isFirstLocation = true;

            if(isManualWaitTimeEnabled) {
                addLocationChangeListener();
            }
        } else {
            if (currentJobStatus == JobStatus.Assigned) {
                currentJob.set_extraWaiting(0);
            }
        }
    }

    /**
     * Removes the listener and zeroes mileage for drive-as-directed jobs; it is called after
     * completion was delivered or just before a job is finished.
     */
    private void StopAutoFareCalculation() {
        // It is drive as directed job
        if (currentJob.is_DriveAsDirected()) {
            removeLocationChangeListener();
            // Stopping the fare calculation process
            currentJob.setTotalMobileDistance(0.0d);
            ClientData.setPositionChanged(false);
        }
    }

    /**
     * Registers objOnLocationChangeListener with a 5-second transmit interval and restarts the
     * provider timer. If the helper still returns no provider, the NullPointerException is logged
     * and no listener is added, although the flags above are already set.
     */
    private void addLocationChangeListener() {
        //start Location Poll Automatically
        isListenerAdded = true;
        ClientData.setPositionChanged(false);
        isLocationChangeStarted = true;
        // The stored state is replayed from onCreate, before onStart has fetched the provider.
        if (objCmsLocationProvider == null) {
            objCmsLocationProvider = LocationPollerHelper.getCmsLocationProvider(this, objOnLocationChangeListener);
        }

        try {
            objCmsLocationProvider.setLocationTransmitSecondsInterval(5);
            boolean result = objCmsLocationProvider.addListener(this, objOnLocationChangeListener);
            if (!result) {
                Log.e(TAG, "Unable to add Listener to Location Provider");
            }

            objCmsLocationProvider.resetTimer();
        } catch (NullPointerException npe) {
            Log.e(TAG, "addLocationChangeListener >> " + npe.toString());
        }
    }

    /**
     * Acts only when this activity added the listener. setDefault is called on the provider before
     * the listener is removed.
     */
    private void removeLocationChangeListener() {
        //Stop Location Poll
        if (isListenerAdded) {
            isListenerAdded = false;
            objCmsLocationProvider.setDefault();
            objCmsLocationProvider.removeListener(this);
            isLocationChangeStarted = false;
            ClientData.setPositionChanged(false);
        }
    }

    /**
     * Starts the service's near-to-pickup process on a worker thread, only before pickup, when
     * pickup coordinates are known and the job enables it. Each getNextJob and each handler
     * registration calls it, so the service can receive the start call more than once.
     */
    private void startNearToPickupFeature() {
        Log.d(TAG, "In startNearToPickupFeature process");
        if (!isAtPickup && pickupLatLngAvailable && currentJob.IsNearToPickupNotificationEnable()) {
            if (jobsState != null) {
                final CMSServiceBinder serviceBinder = jobsState.getServiceBinder();
                if (serviceBinder != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            serviceBinder.startNearToPickupProcess();
                            Log.d(TAG, "startNearToPickupFeature started");
                        }
                    }, "startNearToPickupProcess").start();
                }
            }
        } else {
            Log.e(TAG, "startNearToPickupFeature not started");
        }
    }

    /**
     * Unlike the start, the stop runs on the calling thread.
     */
    private void stopNearToPickupFeature() {
        Log.d(TAG, "stopNearToPickupFeature process");
        if (jobsState != null && jobsState.getServiceBinder() != null) {
            jobsState.getServiceBinder().stopNearToPickupProcess();
        }
    }

    /**
     * When the job's pickup is at 0,0, fills in coordinates by geocoding its post code with the
     * platform Geocoder and storing the first match. pickupLatLngAvailable ends true when
     * coordinates were stored or found, and false when nothing was found. The lookup is
     * synchronous and runs on whatever thread calls getNextJob.
     */
    private void setPickupLatLng() {
        try {
            JobPointInfo oPickupPoint = currentJob.getpickUpPoint();
            if(oPickupPoint.getLatitude() == 0 && oPickupPoint.getLongitude() == 0) {
                Geocoder coder = new Geocoder(this, Locale.getDefault());
                List<Address> points = null;
                String currentAddress = oPickupPoint.getPostCode();
                try {
                    points = coder.getFromLocationName(currentAddress, 1);
                } catch (IOException e) {
                    Log.e("LocationSampleActivity", "IO Exception in getFromLocation()");
                    e.printStackTrace();

                } catch (IllegalArgumentException e) {
                    Log.e("LocationSampleActivity", "Illegal arguments " + currentAddress + " passed to address service");
                    e.printStackTrace();
                }

                // An IOException or a rejected argument leaves points null and lands here as not
                // available, so the pickup check falls back to asking the driver.
                if (points != null && points.size() > 0) {
                    Address currentAddr = points.get(0);
                    oPickupPoint.setLatitude(currentAddr.getLatitude());
                    oPickupPoint.setLongitude(currentAddr.getLongitude());
                    currentJob.setpickUpPoint(oPickupPoint);
                    pickupLatLngAvailable = true;
                } else {
                    pickupLatLngAvailable = false;
                }
            } else {
                pickupLatLngAvailable = true;
            }
        } catch(Exception ex) {
            Log.d(TAG, "setPickupLatLng >> " + ex.toString());
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the screen only when ClientData has a job; otherwise close returns to the main
        // screen. It keeps the window awake over the lock screen and creates JobsState for the
        // forced-change operation plus job updates and reloads. It binds the service; UI handlers
        // are registered later, in onServiceConnected.
        Log.v(TAG, "onCreate");

        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        autoPickupEnableHandler = new Handler();
        onBoardNotificationHandler = new Handler();

        final boolean open = ClientData.getCurrentJobsCount() != 0;

        if (!open) {
            this.close();
            return;
        }

        setContentView(R.layout.jobs);
        setWindows();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gradent_actionbar));
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_logo));
        setSupportProgressBarIndeterminateVisibility(false);
        isManualWaitTimeEnabled = !PDASettings.isAutoWaitingEnabled();
        this.setControls();

        if (jobsState == null) {
            jobsState = new JobsState(SocketOperations.ForceStatusChange, this);
            jobsState.addSocketOperation(SocketOperations.UpdateJobDetails);
            jobsState.addSocketOperation(SocketOperations.GetAllCurrentJobs);
        }
        doBind(jobsState);

        // On a start without a bundle, the state that onSaveInstanceState stored in the job is
        // replayed, so progress survives the activity being recreated. When a bundle exists, the
        // platform calls onRestoreInstanceState itself.
        if (savedInstanceState != null) {
            Log.d(TAG, "onCreate savedInstanceState is not null");
        } else {
            Bundle bundle = ClientData.getCurrentJob().getCurrentState();
            if (bundle != null) {
                Log.d(TAG, "onCreate currentState is not null");
                this.onRestoreInstanceState(bundle);
            }

            Log.d(TAG, "onCreate savedInstanceState is null");
        }
    }

    /**
     * Start / Resume the previous cancelled or suspended activity
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the flags and status that onSaveInstanceState wrote, sets the status button
        // label and rebuilds the static change queue. When called from onCreate, the controls
        // exist but the service may not be bound yet.
        super.onRestoreInstanceState(savedInstanceState);

        Log.d(TAG, "onRestoreInstanceState");

        this.isAtPickup = savedInstanceState.getBoolean("isAtPickup");
        this.StatusUpdated = savedInstanceState.getString("StatusUpdated");
        this.Status = savedInstanceState.getString("Status");

        currentJobStatus = (JobStatus) savedInstanceState.getSerializable("currentJobStatus");
        destinationsCounter = savedInstanceState.getInt("destinationsCounter");
        lastLocation = savedInstanceState.getParcelable("lastLocation");

        showDialogtoStopWaiting = savedInstanceState.getBoolean("showDialogtoStopWaiting");
        isFirstLocation = savedInstanceState.getBoolean("isFirstLocation");
        isLocationChangeStarted = savedInstanceState.getBoolean("isLocationChangeStarted");
        isLocationChangeStartedByWT = savedInstanceState.getBoolean("isLocationChangeStartedByWT");
        enableJobstatusChange = savedInstanceState.getBoolean("enableJobstatusChange");
        showSpecialInstructionAnimation = savedInstanceState.getBoolean("showSpecialInstructionAnimation");
        showDialogtoStopWaiting = savedInstanceState.getBoolean("showDialogtoStopWaiting");
        pickupLatLngAvailable = savedInstanceState.getBoolean("pickupLatLngAvailable");
        isAtPickupValidated = savedInstanceState.getBoolean("isAtPickupValidated");

        // In manual waiting mode the listener is added again, so mileage and stop-waiting checks
        // resume after a restart.
        if (!isListenerAdded && isManualWaitTimeEnabled) {
            addLocationChangeListener();
        }

        // Sets Job Status Button Text
        if (currentJobStatus == JobStatus.Assigned) {
            // The label names the next action: Assigned shows AtPickup, At_Pick_Up shows OnBoard,
            // and OnBoard and Completed both show Completed.
            btnJobStatus.setText(R.string.AtPickup);
        } else if (currentJobStatus == JobStatus.At_Pick_Up) {
            btnJobStatus.setText(R.string.OnBoard);
        } else if (currentJobStatus == JobStatus.OnBoard) {
            btnJobStatus.setText(R.string.Completed);
        } else if (currentJobStatus == JobStatus.Completed) {
            btnJobStatus.setText(R.string.Completed);
        }

        // A saved queue replaces the static one, so changes that were pending at save time are
        // processed after the restore.
        ArrayList<StatusChange> tempQueue = savedInstanceState.getParcelableArrayList("jobStatusChangeQueue");

        if (tempQueue != null) {
            jobStatusChangeQueue = new LinkedList<>(tempQueue);
        } else {
            jobStatusChangeQueue = new LinkedList<>();
        }
    }

    /**
     * Saves the current job state so it can be restored later.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onRestoreInstanceState reads, and also stores the bundle in the
        // current job for onCreate to replay. Errors are logged, and the platform save still runs
        // afterwards.
        Log.d(TAG, "onSaveInstanceState");

        try {
            outState.putSerializable("currentJobStatus", currentJobStatus);
            outState.putInt("destinationsCounter", destinationsCounter);
            outState.putString("StatusUpdated", StatusUpdated);
            outState.putString("Status", Status);

            outState.putBoolean("isAtPickup", this.isAtPickup);
            outState.putBoolean("showDialogtoStopWaiting", this.showDialogtoStopWaiting);
            outState.putParcelable("lastLocation", this.lastLocation);
            outState.putBoolean("isFirstLocation", this.isFirstLocation);
            outState.putBoolean("isLocationChangeStarted", this.isLocationChangeStarted);
            outState.putBoolean("isLocationChangeStartedByWT", this.isLocationChangeStartedByWT);
            outState.putBoolean("showDialogtoStopWaiting", this.showDialogtoStopWaiting);
            outState.putBoolean("enableJobstatusChange", this.enableJobstatusChange);
            outState.putBoolean("showSpecialInstructionAnimation", this.showSpecialInstructionAnimation);
            outState.putBoolean("pickupLatLngAvailable", this.pickupLatLngAvailable);
            outState.putBoolean("isAtPickupValidated", this.isAtPickupValidated);
            // The queue is copied into an ArrayList because the bundle stores parcelable lists.
            outState.putParcelableArrayList("jobStatusChangeQueue", new ArrayList<>(jobStatusChangeQueue));

            // currentJob is null when onCreate closed early; the catch below handles that case.
            currentJob.setCurrentState(outState);
        } catch (Exception e) {
            Log.e(TAG, "onSaveInstanceState", e);
        }

        super.onSaveInstanceState(outState);

        Log.d(TAG, "onSaveInstanceState is Completed!");
    }

    @Override
    protected void onStart() {
        // Fetches the location provider on each start and asks LocationPollerHelper to check GPS.
        // isWaitServiceStarted is reset so that setCurrentJobStatus may start the waiting service
        // again.
        super.onStart();
        Log.v(TAG, "onStart");

        objCmsLocationProvider = LocationPollerHelper.getCmsLocationProvider(this, objOnLocationChangeListener);
        if (objCmsLocationProvider == null) {
            Log.e(TAG, "onCreate >> objCmsLocationProvider is null ");
        }

        LocationPollerHelper.checkForGPS(this, true);
        isWaitServiceStarted = false;
    }

    @Override
    protected void onPause() {
        // Records this activity's class name in CMSApplication before pausing; onDestroy removes
        // it.
        CMSApplication.setCurrentAcitvityName(this.getClass().getName());
        super.onPause();
    }

    /**
     * Called after activity frame displayed. Resumes the last saved instance.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onResume() {
        // Reloads the current job and restores the shown destination. It then resumes or stops the
        // waiting display, auto pickup polling and on-board reminders according to the job's
        // state. A resultStatus left by a payment or signature screen is sent once the service is
        // connected, and the fare is refreshed last.
        Log.d(TAG, "onResume");
        super.onResume();

        if (btnJobStatus == null) {
            this.setControls();
        }

        // getNextJob(false) refills details only when ClientData now holds a different Job object
        // than the one shown.
        this.getNextJob(false);
        this.enableDisableJobButton();

        int currentJobDestination = this.currentJob.getCurrentJobDestination();

        // A stored destination past the last drop-off is clamped, so the flipper shows the last
        // page; with 2 drop-offs and destination 3, page 2 is shown.
        if (currentJobDestination > this.totalDestinations) {
            this.currentJob.setCurrentJobDestination(this.totalDestinations);
        }

        destinationFlipper.setDisplayedChild(this.currentJob.getCurrentJobDestination());

        // With extra waiting running, the wait display ticks every second. In manual mode
        // stop-on-movement is armed, and a listener is added if none is active and marked as owned
        // by the wait.
        if (this.currentJob.is_IsExtraWaitingTimeStarted()) {
            waitTimeLayout.setVisibility(View.VISIBLE);
            mHandler = new Handler();
            mHandler.postDelayed(mUpdateTimeTask, 100); // <-- Automated wait time ui

            if(isManualWaitTimeEnabled) {
                showDialogtoStopWaiting = true;
                if (!isLocationChangeStarted) {
                    isLocationChangeStartedByWT = true;
                    addLocationChangeListener();
                }
            }
        } else {
            // With no waiting, stop-on-movement is disarmed and a wait-owned listener flag is
            // cleared. Dialog 3 is dismissed; dismissDialog throws IllegalArgumentException when
            // that dialog was never shown, and this is ignored.
            showDialogtoStopWaiting = false;
            if (isLocationChangeStartedByWT) {
                isLocationChangeStartedByWT = false;
                try {
                    dismissDialog(3);
                } catch (IllegalArgumentException iae) {
                    // DO NOTHING
                }
            }

            if(mHandler != null) {
                mHandler.removeCallbacks(mUpdateTimeTask); // <-- Automated wait time ui
            }
            waitTimeLayout.setVisibility(View.GONE);
        }

        // Auto Pickup
        invalidateOptionsMenu();
        // Auto pickup polling starts one second after resume only when pickup validation and auto
        // pickup are both enabled, pickup is not done, and the job is still Assigned; otherwise
        // pending runs are cancelled.
        if (PDASettings.is_ValidateAtPickup() && PDASettings.is_AutoPickupEnable() && !autoPickupCompleted && JobStatus.Assigned == currentJobStatus) {
            if(autoPickupEnableHandler != null)
                autoPickupEnableHandler.postDelayed(mUpdateAutoPickupEnableTask, 1000);
        } else {
            if(autoPickupEnableHandler != null)
                autoPickupEnableHandler.removeCallbacks(mUpdateAutoPickupEnableTask);
        }
        // On-board reminder polling is posted on each resume while At_Pick_Up; the status press,
        // the dialog and onDestroy remove it.
        if (PDASettings.is_OnBoardNotificationEnable() && JobStatus.At_Pick_Up == currentJobStatus){
            if(onBoardNotificationHandler != null){
                onBoardNotificationHandler.postDelayed(mUpdateOnBoardNotificationTask, 60000);
            }
        }

        // Update Job Status if receiving any UpdateStatus socket
        if (serviceConnected && resultStatus != null) {
            // The platform delivers onActivityResult before onResume, so a Completed status set
            // there is sent from here.
            this.OnUpdateStatusComplete(resultStatus);
        }

        setJobFare();

        Log.d(TAG, "onResume Complete");
    }

    @Override
    protected void onDestroy() {
        // Clears the static status queue, removes the listener, unbinds and closes JobsState,
        // stops the pollers and sounds, and unregisters the timer receiver. Exceptions are logged,
        // and the finally block always removes the activity name and calls super.onDestroy.
        Log.d(TAG, "onDestroy");
        try {
            // Clear All Job Status
            this.clearAllJobStatusChange();
            this.removeLocationChangeListener();
            this.doUnbind(this.jobsState);
            jobsState.close();
            jobsState = null;

            if(autoPickupEnableHandler != null)
                autoPickupEnableHandler.removeCallbacks(mUpdateAutoPickupEnableTask);

            if(onBoardNotificationHandler != null){
                onBoardNotificationHandler.removeCallbacks(mUpdateOnBoardNotificationTask);
                onBoardNotificationHandler = null;
                this.stopNotification();
            }

            // unregister receiver
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        } catch (NullPointerException npe) {
            Log.e(TAG, "onDestroy NullPointerException :");
        } catch (Exception e) {
            Log.e(TAG, "onDestroy Error :");
        } finally {
            CMSApplication.removeCurrentAcitvityName(this.getClass().getName());
            super.onDestroy();
        }
    }

    /**
     * Adds menu items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        getMenuInflater().inflate(R.menu.job_menu, m);
        return true;
    }

    /**
     * Enables menu items based on the current job state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
        // Sets item states from PDASettings and the job state each time the menu is prepared;
        // onResume and the waiting methods call invalidateOptionsMenu so that this runs again.
        MenuItem itemWaitTime = m.findItem(R.id.itemWaitingTime);
        MenuItem itemStartWaitingTime = m.findItem(R.id.itemStartWaitingTime);
        MenuItem itemStopWaitingTime = m.findItem(R.id.itemStopWaitingTime);
        MenuItem itemNoShow = m.findItem(R.id.itemNoShow);
        MenuItem itemCharges = m.findItem(R.id.itemCharges);
        MenuItem itemRoute = m.findItem(R.id.itemRoute);
        callItem = m.findItem(R.id.itemCallCustomer);

        // Extra charges are allowed only when the driver's extra charge limit is not zero.
        int extraChargeLimitForDriver = PDASettings.getExtraChargeLimitForDriver();

        if (extraChargeLimitForDriver != 0) {
            itemCharges.setEnabled(true);
        } else {
            itemCharges.setEnabled(false);
        }

        boolean tomTomEnabled = PDASettings.is_TomTomEnabled();

        if (tomTomEnabled) {
            itemRoute.setEnabled(true);
        } else {
            itemRoute.setEnabled(false);
        }

        boolean isWaitTimeAllowed = PDASettings.is_WaitTimeonPDAAllowed();

        // Waiting controls need the PDA setting, isAtPickup and manual waiting mode. The icon and
        // the start and stop items then show whether extra waiting is running.
        if (isWaitTimeAllowed && isAtPickup && isManualWaitTimeEnabled) {
            itemWaitTime.setEnabled(true);

            if (currentJob != null) {
                if (currentJob.is_IsExtraWaitingTimeStarted()) {
                    itemWaitTime.setIcon(getResources().getDrawable(R.drawable.ic_actionbar_stop_waiting));
                    itemStartWaitingTime.setEnabled(false);
                    itemStopWaitingTime.setEnabled(true);
                } else {
                    itemWaitTime.setIcon(getResources().getDrawable(R.drawable.ic_actionbar_start_waiting));
                    itemStopWaitingTime.setEnabled(false);
                    itemStartWaitingTime.setEnabled(true);
                }
            } else {
                itemWaitTime.setIcon(getResources().getDrawable(R.drawable.ic_actionbar_start_waiting_disabled));
                itemStopWaitingTime.setEnabled(false);
                itemStartWaitingTime.setEnabled(true);
                itemWaitTime.setEnabled(false);
            }
        } else {
            itemWaitTime.setEnabled(false);
            itemWaitTime.setIcon(getResources().getDrawable(R.drawable.ic_actionbar_start_waiting_disabled));
        }

        itemNoShow.setEnabled(enableNoShow());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Message items send fixed strings to the operator on a worker thread, and other items
        // open screens or run job actions. Ids with no case still return true, so the selection
        // counts as handled.
        switch (item.getItemId()) {
            case R.id.itemBigCarNeeded:
                Log.d(TAG, "Item BigCarNeeded");
                sendMessageToOperator(getString(R.string.Big_Car_Needed_String));
                break;

            case R.id.itemCallCustomer:
                callCustomer();
                break;

            case R.id.itemCarBroken:
                Log.d(TAG, "Item CarBroken");
                sendMessageToOperator(getString(R.string.Car_Broken_String));
                break;

            case R.id.itemCarBrokenMessage:
                Log.d(TAG, "Item CarBrokenMessage");
                sendMessageToOperator(getString(R.string.Car_Broken_Message_String));
                break;

            case R.id.itemCharges:
                Log.d(TAG, "Item Charges");
                startActivity(new Intent(JobsActivity.this, AddExtraChargesActivity.class));
                break;

            case R.id.itemChat:
                Log.d(TAG, "Item Chat");
                break;

            case R.id.itemCustomerDodgy:
                Log.d(TAG, "Item CustomerDodgy");
                sendMessageToOperator(getString(R.string.Customer_Dodgy_String));
                break;

            case R.id.itemExtraCarMessage:
                Log.d(TAG, "Item ExtraCarMessage");
                sendMessageToOperator(getString(R.string.Extra_Car_Message));
                break;

            case R.id.itemFareDetails:
                Log.d(TAG, "Item Fare Details");
                Intent intent = new Intent(JobsActivity.this, FareDetailsActivity.class);
                intent.putExtra("isJobCompleted", false);
                startActivity(intent);
                break;

            case R.id.itemGoingHomeMessage:
                Log.d(TAG, "Item GoingHomeMessage");
                sendMessageToOperator(getString(R.string.Going_Home_Message));
                break;

            case R.id.itemHeadingOfficeMessage:
                Log.d(TAG, "Item HeadingOfficeMessage");
                sendMessageToOperator(getString(R.string.Heading_Office_Message));
                break;

            case R.id.itemHeavyTrafficMessage:
                Log.d(TAG, "Item HeavyTrafficMessage");
                sendMessageToOperator(getString(R.string.Heavy_Traffic_Message));
                break;

            case R.id.itemJobDetail:
                Log.v(TAG, "Item JobDetail");
                jobDetailLaunch();
                break;

            case R.id.itemMessangerChat:
                Log.d(TAG, "Item MessangerChat");
                startActivity(new Intent(JobsActivity.this, MessengerActivity.class));
                break;

            case R.id.itemNoShow:
                Log.d(TAG, "Item NoShow");
                noShowProcess();
                break;

            case R.id.itemNoShowMessage:
                Log.d(TAG, "Item NoShowMessage");
                break;

            case R.id.itemPanic:
                Log.d(TAG, "Item Panic");
                // The panic call runs on a worker thread, like the other service calls in this
                // activity.
                new Thread(new Runnable() {
                    public void run() {
                        jobsState.getServiceBinder().ActivatePanicMode();
                    }
                }, "Job_Panic").start();
                break;

            case R.id.itemProblem:
                Log.d(TAG, "Item Problem");
                break;

            case R.id.itemRoute:
                this.showRoute();
                break;

            case R.id.itemStartWaitingTime:
                this.startWaiting();
                break;

            case R.id.itemStopWaitingTime:
                this.stopWaitTime();
                break;

            case R.id.itemUnknownRoute:
                Log.d(TAG, "Item UnknownRoute");
                sendMessageToOperator(getString(R.string.Unknown_Route_String));
                break;
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Once the call permission is granted, the call is tried again; a denial does nothing.
        switch (requestCode) {
            case REQUEST_PHONE_CALL:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callCustomer();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles results from the payment, card, signature and Bluetooth screens. Successful
        // paths set resultStatus to Completed, which onResume then sends; some paths open another
        // screen instead, so completion waits for that screen's result. The status button is first
        // set from enableJobstatusChange, whatever the result.
        Log.d(TAG, "onActivityResult, requestCode : " + requestCode + "resultCode : " + resultCode);
        this.enableDisableJobButton();

        switch (requestCode) {
            case STRIPE_PAY_REQUEST_CODE:
                // A paid gateway result switches the job, and any waiting or extra charges, to
                // Credit Card before completion.
                if (resultCode == RESULT_OK) {
                    // Paid through Stripe: payment type is changed to credit card
                    if (currentJob.getAdditionalWaitingCost() > 0 || currentJob.get_extraCharges() > 0) {
                        currentJob.setWaitPaymentMode("Credit Card");
                    }
                    currentJob.set_paymentType("Credit Card");
                    resultStatus = JobStatus.Completed;
                }
                break;

            case REQUEST_ENABLE_BT:
                if (resultCode != RESULT_OK) {
                    Toast.makeText(this, R.string.unable_to_start_bluetooth, Toast.LENGTH_SHORT).show();
                }
                break;

            case FARE_DETAILS_ACTIVITY:
                // FareDetailsActivity returns the chosen method in the status extra. Cash
                // completes at once, unless the job was booked by card with extra waiting and
                // without card payment on the device, which needs a signature first. Card opens
                // the card screen, and the two gateway values complete at once as card payments.
                if (resultCode == RESULT_OK) {
                    // Locks the requested orientation to the present rotation before continuing.
                    this.setCurrentOrientation();
                    String message = data.getExtras().getString("status");

                    if (message.equalsIgnoreCase("cash")) {
                        if (currentJob.getAdditionalWaitingCost() > 0 || currentJob.get_extraCharges() > 0) {
                            currentJob.setWaitPaymentMode("Cash");
                        }

                        if (currentJob.get_paymentType().equals("Credit Card")) {
                            if (currentJob.get_extraWaiting() > 0 && !currentJob.is_CCPayOnPDA()) {
                                startActivityForResult(new Intent(JobsActivity.this, SignatureActivity.class), SIGNATURE_ACTIVITY);
                            } else {
                                resultStatus = JobStatus.Completed;
                            }

                        } else {
                            resultStatus = JobStatus.Completed;
                        }

                    } else if (message.equalsIgnoreCase("credit card")) {
                        if (currentJob.getAdditionalWaitingCost() > 0 || currentJob.get_extraCharges() > 0) {
                            currentJob.setWaitPaymentMode("Credit Card");
                        }
                        Intent i = new Intent(JobsActivity.this, CreditCardActivity.class);
                        startActivityForResult(i, CREDIT_CARD_ACTIVITY);

                    } else if (message.equalsIgnoreCase("sumup")) {
                        if (currentJob.getAdditionalWaitingCost() > 0 || currentJob.get_extraCharges() > 0) {
                            currentJob.setWaitPaymentMode("Credit Card");
                        }
                        currentJob.set_paymentType("Credit Card");
                        resultStatus = JobStatus.Completed;

                    } else if (message.equalsIgnoreCase("stripe")) {
                        if (currentJob.getAdditionalWaitingCost() > 0 || currentJob.get_extraCharges() > 0) {
                            currentJob.setWaitPaymentMode("Credit Card");
                        }
                        currentJob.set_paymentType("Credit Card");
                        resultStatus = JobStatus.Completed;

                    }
                }
                break;

            case CREDIT_CARD_ACTIVITY:
                // The signature screen opens only when the card screen reports done and the job
                // says the card was charged; any other result leaves the job OnBoard.
                if (resultCode == RESULT_OK) {
                    this.setCurrentOrientation();
                    String message = data.getExtras().getString("status");

                    if (message.equalsIgnoreCase("done") && currentJob.isCreditCardCharged()) {
                        if (currentJob.getAdditionalWaitingCost() > 0 || currentJob.get_extraCharges() > 0) {
                            currentJob.setWaitPaymentMode("Credit Card");
                        }
                        startActivityForResult(new Intent(JobsActivity.this, SignatureActivity.class), SIGNATURE_ACTIVITY);
                    }
                }
                break;

            case SIGNATURE_ACTIVITY:
                // Completion needs a stored signature; a done result without one leaves
                // resultStatus unchanged.
                if (resultCode == RESULT_OK) {
                    String message = data.getExtras().getString("status");
                    if (message.equalsIgnoreCase("done")) {
                        if (ClientData.getSignatureByteArray() != null) {
                            resultStatus = JobStatus.Completed;
                        }
                    }
                }
                break;
        }
        Log.d(TAG, "onActivityResult End");
    }

    /**
     * Finishes this activity and returns to previous screen.
     */
    protected void close() {
        // Finishes and opens CMSMainActivity; used when no jobs remain, including from onCreate.
        Log.d(TAG, "finish Job Activity.");
        finish();

        startActivity(new Intent(JobsActivity.this, CMSMainActivity.class));
    }

    /**
     * Looks up the views, wires the call and update-price buttons, and hides the wait-time button
     * in automatic waiting mode. It must run after setContentView; onResume calls it again only if
     * the status button was never found.
     */
    private void setControls() {
        // Buttons
        btnJobStatus = (Button) findViewById(R.id.btnJobStatus);
        btnJobRoute = (ImageButton) findViewById(R.id.btnJobRoute);

        destinationFlipper = (ViewFlipper) findViewById(R.id.linearLayout6);
        // The flipper sends its touches to onTouch, which turns horizontal swipes into page
        // changes.
        destinationFlipper.setOnTouchListener(this);

        Button btnCall = (Button) findViewById(R.id.btnCall);

        btnCall.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                callCustomer();
            }
        });

        //Automated wait time ui
        waitTimeLayout = (LinearLayout) findViewById(R.id.waitingTimeLayout);
        tvWaitTime = (TextView) findViewById(R.id.tvWaitingTime);
        btnShowWaitTimeDialog = (Button) findViewById(R.id.btnShowWaitTimeDialog);

        // TextViews
        passengerName = (TextView) findViewById(R.id.passengerName);
        ivAgentFee = (ImageView) findViewById(R.id.iv_agent_commission);
        jobTime = (TextView) findViewById(R.id.jobTime);
        jobFare = (TextView) findViewById(R.id.jobFare);

        btnCurrency = (Button) findViewById(R.id.btnCurrency);
        btnCurrency.setTextColor(Color.WHITE);
        btnUpdatePrice = (Button) findViewById(R.id.btnUpdatePrice);
        btnUpdatePrice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(JobsActivity.this, PriceUpdateActivity.class);
                startActivity(intent);
            }
        });
        numberOfJobs = (TextView) findViewById(R.id.numberOfJobs);
        tvSpecialInstruction = (TextView) findViewById(R.id.btnSpecialInstruction);
        tvSpecialInstruction.setVisibility(View.GONE);
        tvWaitAndReturn = (TextView) findViewById(R.id.tvWaitAndReturn);
        tvPaymentType = (TextView)findViewById(R.id.tvPaymentTypeJobActivity);
        // Button Enables
        btnJobRoute.setEnabled(PDASettings.is_TomTomEnabled()); // for TomTom Module

        if(!isManualWaitTimeEnabled){
            btnShowWaitTimeDialog.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is only logged and super is not called, so the back key does not finish this
        // activity.
        Log.d(TAG, "onBackPressed Called");
    }

    /**
     * Shows the update-price button only when drivers may change prices and the job is cash, or
     * account with account fares shown. An account job with account fares hidden keeps the button
     * gone.
     */
    private void SetUpdatePriceVisibility()
    {
        boolean hasPermission = false;
        if (PDASettings.DriverCanUpdatePrice()) {
            String paymentType = currentJob.get_paymentType();
            if (paymentType.equalsIgnoreCase("Cash") || (paymentType.equalsIgnoreCase("Account") && PDASettings.is_ShowAccountFare())) {
                hasPermission = true;
            }
        }
        if (hasPermission) {
            btnUpdatePrice.setVisibility(View.VISIBLE);
        } else {
            btnUpdatePrice.setVisibility(View.GONE);
        }
    }

    // <-- Automated wait time ui
    public void OnUpdateStatusComplete(final JobStatus jobStatus) {

        // Sends each status on a new worker thread. At_Pick_Up and OnBoard update the server
        // status, and OnBoard and Next_Destination also send _currentAddress. Completed disables
        // the button, sends completion, stores the drop point for drive-as-directed jobs, then
        // stops tracking and offers the receipt. Assigned only moves local state to At_Pick_Up.
        Log.d(TAG, "OnUpdateStatusComplete");

        new Thread(new Runnable() {
            @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void run() {
                Log.d(TAG, "OnUpdateStatusComplete >> jobStatus is " + String.valueOf(jobStatus));

                switch (jobStatus) {
                    case Assigned:
                        currentJobStatus = JobStatus.At_Pick_Up; // We Will Update Status to At_Pick_Up!
                        if (currentJob != null) {
                            currentJob.set_jobStatus("APU");
                        }
                        break;

                    case At_Pick_Up:
                        if (jobsState != null) {
                            // The check-in time stored here is the point from which enableNoShow
                            // counts minutes.
                            jobsState.getServiceBinder().UpdateJobStatus(jobStatus, jobId, true);
                            currentJob.setJobStatusCheckInTime(new Date());
                            isAtPickup = true;
                        } else {
                            Log.e(TAG, "OnUpdateStatusComplete (At_Pick_Up)>> JobStatus object is Null");
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    invalidateOptionsMenu();
                                } catch(Exception ex) {
                                    Log.e(TAG, ex.toString());
                                }
                            }
                        });
                        break;

                    case OnBoard:
                        if (jobsState != null) {
                            jobsState.getServiceBinder().UpdateJobStatus(jobStatus, jobId, true);
                            // The destination update for OnBoard carries _currentAddress, which
                            // the caller set to 1.
                            jobsState.getServiceBinder().updateStatus(jobId, _currentAddress);
                        } else {
                            Log.e(TAG, "OnUpdateStatusComplete  (OnBoard)>> JobStatus object is Null");
                        }
                        break;

                    case Next_Destination:
                        if (jobsState != null) {
                            jobsState.getServiceBinder().updateStatus(jobId, _currentAddress);
                        } else {
                            Log.e(TAG, "OnUpdateStatusComplete  (Next_Destination)>> JobStatus object is Null");
                        }
                        break;

                    case Completed:
                        try {
                            Log.d(TAG, "OnUpdateStatusComplete : Call Job Completed to server.");
                            boolean isDelivered = false;
                            // The button stays disabled until the job is finished or the call
                            // fails, so a second press cannot send completion again.
                            setEnableJobstatusChange(false);
                            if (jobsState != null) {
                                isDelivered = jobsState.getServiceBinder().UpdateJobStatus(jobStatus, jobId, true);
                            } else {
                                Log.e(TAG, "OnUpdateStatusComplete (Completed)>> JobStatus object is Null");
                            }
                            // On failure the driver sees a connectivity toast and can press again;
                            // the job and its state are left unchanged.
                            if (isDelivered == false) {
                                Log.e(TAG, "OnUpdateStatusComplete : Call Job Completed to server failed. isDelivered");

                                JobsActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(JobsActivity.this, getString(R.string.connectivity_issue), Toast.LENGTH_LONG).show();
                                    }
                                });
                                setEnableJobstatusChange(true);
                                return;
                            } else {
                                if (currentJob.is_DriveAsDirected()) {
                                    Log.d(TAG, "OnUpdateStatusComplete : Call Drive As Directed updates after Job Completed to server.");
                                    if (isManualWaitTimeEnabled) {
                                        // In manual mode, the last position accepted by the
                                        // location listener is sent as the drop point. In
                                        // automatic mode, the coordinates come from the wait
                                        // timer's Stop broadcast. Without a fix since on board,
                                        // the last position sent is the drop point; with no
                                        // position at all, no drop point is sent.
                                        Location drop = lastLocation != null ? lastLocation : ClientData.getLocation();
                                        if (drop != null && !jobsState.getServiceBinder().SaveDestination(currentJob.get_Id(), drop.getLatitude(), drop.getLongitude())) {
                                            Log.e(TAG, "OnUpdateStatusComplete : Call Job Completed to server failed: isDelivered2");
                                            JobsActivity.this.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(JobsActivity.this, getString(R.string.job_completed_connectivity_issue), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    } else {
                                        // In automatic mode, the coordinates from the wait timer's
                                        // last Stop broadcast are sent; both are 0.0 until such a
                                        // broadcast arrives.
                                        if (!jobsState.getServiceBinder().SaveDestination(currentJob.get_Id(), lastLocationLat, lastLocationLng)) {
                                            Log.e(TAG, "OnUpdateStatusComplete : Call Job Completed to server failed: isDelivered2");
                                            JobsActivity.this.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(JobsActivity.this, getString(R.string.job_completed_connectivity_issue), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }

                                    }
                                }
                            }

                            // Only a delivered completion stops fare tracking and moves on to the
                            // receipt step, which finishes the job now or after the print choice.
                            if (isDelivered) {
                                StopAutoFareCalculation();
                                showReceiptDialog();
                            }
                        } catch (Exception e) {
                            // Any exception after the button was disabled enables it again, so the
                            // driver can retry.
                            setEnableJobstatusChange(true);
                            Log.e(TAG, "Error on OnUpdateStatusComplete : ", e);
                        }
                        break;
                }

                Log.d(TAG, "OnUpdateStatusComplete Completed.");
            }
        }).start();

    }

    private void setWindows() {
        // Turns the screen on, keeps it on and shows the job over the lock screen by passing the
        // same flags as both value and mask.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Asks for CALL_PHONE first when needed, and the result handler calls back here once it is
     * granted. A non-empty maskNumber in the Credentials preferences is dialed in place of the
     * customer's number.
     */
    public void callCustomer() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PHONE_CALL);
        } else {
            SharedPreferences prefs = getSharedPreferences("Credentials", Context.MODE_PRIVATE);
            String maskNumber = prefs.getString("maskNumber", "");
            String mobileNumber = maskNumber.isEmpty() ? currentJob.get_contactNo() : maskNumber;
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel: " + mobileNumber));
            startActivity(callIntent);
        }
    }

    /**
     * Asks the driver to confirm, then sends No Show on a worker thread with the button disabled.
     * Success stops fare tracking and finishes the job; failure shows a toast and enables the
     * button again. With jobsState null, nothing is sent.
     */
    private void noShowProcess() {
        final UIHelper notifyUser = new UIHelper(this);
        try {
            notifyUser.showMsgDialogOnGuiThread("Are you sure you want to update status to No Show", "No Show", true, "OK", "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int button) {
                    new Thread(new Runnable() {
                        public void run() {
                            Log.i(TAG, "In noShowProcess");
                            if (jobsState != null) {
                                boolean isDelivered = false;

                                setEnableJobstatusChange(false);

                                isDelivered = jobsState.getServiceBinder().UpdateJobStatusNoShow(jobId, true);

                                if (isDelivered == false) {
                                    Log.e(TAG, "noShowProcess : Call UpdateJobStatus NoShow to server failed");
                                    JobsActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(JobsActivity.this, getString(R.string.connectivity_issue), Toast.LENGTH_LONG).show();
                                        }
                                    });

                                    setEnableJobstatusChange(true);
                                } else {
                                    StopAutoFareCalculation();
                                    finishCurrentJob();
                                }
                            }
                        }
                    }, "noShowProcess").start();
                }
            }, null, null);
        } catch (Exception e) {
            Log.e(TAG, "printReceipt",e);
        }
    }

    /**
     * Passes the display strings cached by setJobDetails, so the details match the last refresh of
     * this screen.
     */
    private void jobDetailLaunch() {
        Intent intent = new Intent(JobsActivity.this, JobDetailsActivity.class);
        intent.putExtra("txtPassengerName", txtPassengerName);
        intent.putExtra("txtVehicle", txtVehicle);
        intent.putExtra("txtContact", txtContact);
        intent.putExtra("txtFlightDetails", txtFlightDetails);
        intent.putExtra("txtSuitcase", txtSuitcase);
        intent.putExtra("txtNumberOfPassengers", txtNumberOfPassengers);
        intent.putExtra("txtComments", txtComments);
        intent.putExtra("txtPayment", txtPayment);
        intent.putExtra("isAccountJob", currentJob.isAccountJob());
        intent.putExtra("txtAccountName", txtAccountName);
        intent.putExtra("jobType", currentJob.get_jobType());
        intent.putExtra("agentFee",String.valueOf(currentJob.getAgentFee()));
        startActivity(intent);
    }

    /**
     * Shows progress dialog 4 and, on a worker thread, builds a route to the job's current point
     * and asks NavigationHelper to open it. Route errors and exceptions appear as toasts, and the
     * finally block dismisses dialog 4 on the UI thread.
     */
    private void showRoute() {
        Log.d(TAG, "Show Route");
        this.showDialog(4);

        new Thread(new Runnable() {

            @Override
            public void run() {

                String address = (currentJob.getCurrentJobPoint().getAddress().length() == 0) ? "" : currentJob.getCurrentJobPoint().getAddress();
                String location = (currentJob.getCurrentJobPoint().getLocation().length() == 0) ? "" : currentJob.getCurrentJobPoint().getLocation();
                String postCode = (currentJob.getCurrentJobPoint().getPostCode().length() == 0) ? "" : currentJob.getCurrentJobPoint().getPostCode();

                try {
                    NavigationRoute navigationRoute = new NavigationRoute(JobsActivity.this,
                            address, location, postCode, null,
                            currentJob.getCurrentJobPoint().getLatitude(), currentJob.getCurrentJobPoint().getLongitude(),
                            currentJob.getCurrentJobPoint().getName(), JobsActivity.this.getClass().getName());

                    boolean isRouteCreated = NavigationHelper.navigateTo(navigationRoute);

                    if (isRouteCreated == false) {
                        // The route's own error text is shown when it has one; otherwise the
                        // generic route error is shown.
                        String errorMessage = (TextUtils.isEmpty(navigationRoute.getError()) ? getString(R.string.error_route) : navigationRoute.getError());

                        if (errorMessage != null)
                            JobsActivity.this.runOnUiThread(() -> Toast.makeText(JobsActivity.this, errorMessage, Toast.LENGTH_LONG).show());
                    }

                } catch(Exception ex) {
                    Log.e(TAG, "unable to navigate.");
                    Log.e(TAG, ex.toString());
                    JobsActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(JobsActivity.this, R.string.please_retry, Toast.LENGTH_LONG).show();
                        }
                    });

                } finally {
                    JobsActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                dismissDialog(4);
                            } catch (IllegalArgumentException iae) {
                                // DO NOTHING
                            }
                        }
                    });
                }
            }
        }, "showRoute").start();
    }

    /**
     * Points the job at its pickup while Assigned or At_Pick_Up, and at the first drop-off when
     * OnBoard with _currentAddress 1; the status press sets later drop-offs itself.
     */
    private void setCurrentJob(JobStatus jobStatus)
    {
        if (jobStatus == JobStatus.Assigned || jobStatus == JobStatus.At_Pick_Up ){
            currentJob.setcurrentJobPoint(currentJob.getpickUpPoint());
        } else if (jobStatus == JobStatus.OnBoard && _currentAddress == 1) {
            currentJob.setcurrentJobPoint(currentJob.getdestinationPoint1());
        }
    }

    /**
     * Reports through the callback whether the driver may mark At_Pick_Up, possibly after a
     * dialog. It answers true at once when validation is off or already done. GPS off answers
     * false. Unknown pickup coordinates, no fix, or a fix 2 or more minutes old ask the driver. A
     * fresh fix within the threshold answers true, and a farther one shows an alert; any exception
     * falls back to the plain question.
     */
    private void isAtPickup(final ICallback<Boolean, Throwable> callback)
    {
        boolean isVerificationIsRequired = PDASettings.is_ValidateAtPickup();

        if(isVerificationIsRequired && !isAtPickupValidated) {
            try {
                String alertTitle = null;
                String alertMessage = null;
                boolean showDialog = false;
                // With GPS off the callback gets false now, and again if the alert's positive
                // button is pressed; the status press handler ignores false results.
                boolean blnEnabled = LocationPollerHelper.checkForGPS(this, true);
                if(!blnEnabled) {
                    CMSApplication.AlertDialog(this, "Enable Gps", "Please enable Gps in your device.",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int button) {
                                    if (button != DialogInterface.BUTTON_POSITIVE)
                                        return;
                                    callback.Callback(false, null);
                                }
                            });
                    callback.Callback(false, null);
                    return;
                }

                // Check for stored lat lng
                // IF Not - Fetch lat lng on behalf of post code
                setPickupLatLng();

                // Check if GPS Location available or not
                if (!pickupLatLngAvailable) {
                    alertTitle = "GPS CHECK";
                    alertMessage = "Are you at the customer pickup address ?";
                    showDialog = true;
                } else if (ClientData.getLocation() == null) {
                    alertTitle = "No GPS Location";
                    alertMessage = "No GPS Location is Available, do you still want to proceed?";
                    showDialog = true;
                } else {
                    // Check if GPS Location is old
                    Date dtNow = new Date();
                    Date dtGPS = new Date(ClientData.getLocation().getTime());
                    int mins = DateUtil.getDifferenceInMins(dtNow, dtGPS);

                    // A fix 2 minutes old or more leads to asking the driver instead of trusting
                    // its distance.
                    if (mins >= 2) {
                        alertTitle = "GPS Location";
                        alertMessage = String.format("Unable to fix GPS Location, last location fix was %d mins old, do you still want to proceed?", mins);
                        showDialog = true;
                    } else {
                        // Check for distance
                        double distanceInMeters = 0;
                        Location oLocation = new Location("Pickup");
                        oLocation.setLatitude(currentJob.getpickUpPoint().getLatitude());
                        oLocation.setLongitude(currentJob.getpickUpPoint().getLongitude());

                        distanceInMeters = ClientData.getLocation().distanceTo(oLocation);

                        Log.d(TAG, "isAtPickup() ==> distance to pickup = " + distanceInMeters);

                        boolean isAtPickupVerified = false;
                        // With a threshold of 100, a fix 60 m from pickup confirms at once, while
                        // one 250 m away shows an alert stating 250 meters and the 100-meter
                        // limit.
                        if (distanceInMeters < PDASettings.get_PickupDistanceThresholdMeters()){
                            isAtPickupVerified = true;
                            callback.Callback(isAtPickupVerified, null);
                        }

                        if (!isAtPickupVerified) {
                            CMSApplication.AlertDialog(this, "At Pickup not allowed!", String.format("You are currently %d meters away from pickup loacation. You can do pickup when you are under %d meters", (int) distanceInMeters, PDASettings.get_PickupDistanceThresholdMeters()),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int button) {
                                            if (button != DialogInterface.BUTTON_POSITIVE)
                                                return;
                                            callback.Callback(false, null);
                                        }
                                    });
                            return;
                        }
                    }
                }

                if (showDialog) {
                    CMSApplication.ConfirmDialog(this, alertTitle, alertMessage,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    callback.Callback(true, null);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    callback.Callback(false, null);
                                    break;

                                default:
                                    break;
                                }
                            }
                        });
                }
            } catch(Exception ex) {
                Log.e(TAG, "isAtPickup() >> " + ex.toString());
                CMSApplication.ConfirmDialog(this, "GPS CHECK", "Are you at the customer pickup address ?",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        callback.Callback(true, null);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        callback.Callback(false, null);
                                        break;
                                }
                            }
                        });
            }

            Log.d(TAG, "isAtPickup() process completed!");

        } else {
            callback.Callback(true, null);
        }

    }

    /**
     * Runs on the UI thread. It opens the at-pickup messaging screen with the job's contact
     * details, sets At_Pick_Up locally and sends it, and points the job at its pickup. With
     * on-board notification enabled, it stores the present fix as the movement baseline and
     * schedules the first reminder check.
     */
    protected void setJobStatusToAtPickup() {

        runOnUiThread(new Runnable() {

            @Override
            @SuppressLint("InlinedApi")
            public void run() {
                final Intent intent = new Intent(JobsActivity.this, AtPickupMessagingActivity.class);

                intent.putExtra("jobId", currentJob.get_Id());
                intent.putExtra("mobileNumber", currentJob.get_contactNo());
                intent.putExtra("RingOrCall", currentJob.get_RingOrCall());
                intent.putExtra("EnableSMSNotification", currentJob.enableSmsNotification());
                JobsActivity.this.startActivity(intent);

                currentJobStatus = JobStatus.At_Pick_Up;
                if (currentJob != null) {
                    currentJob.set_jobStatus("APU");
                }
                btnJobStatus.setText(R.string.OnBoard);
                OnUpdateStatusComplete(currentJobStatus);
                setCurrentJob(currentJobStatus);

                // Time Interval for On Boarding Alert start with @At_Pickup
                if (PDASettings.is_OnBoardNotificationEnable() && JobStatus.At_Pick_Up == currentJobStatus) {
                    previousLocation = ClientData.getLocation();
                    isOnBoardNotificationHandlerStarted = true;
                    if(onBoardNotificationHandler != null){
                        // The configured interval is multiplied by 60000, so a value of 3 delays
                        // the first check by 180000 ms; later checks come every 60 seconds.
                        onBoardNotificationHandler.postDelayed(mUpdateOnBoardNotificationTask, (PDASettings.get_OnBoardNotificationDisplayTimeInterval() * 60000));
                    }
                }
            }
        });
    }

    /**
     * Called from onServiceConnected, so it runs on each service connection. It registers the
     * WaitTimer receiver and wires the status, wait-time and route buttons. On the first run it
     * sends a pending resultStatus, then it starts special-instruction and near-to-pickup
     * handling.
     */
    protected void registeredUIEventHandlers() {
        Log.d(TAG, "registeredUIEventHandlers Called");

        // register broadcast receiver for the wait timer
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("WaitTimer"));

        //Event Handler for btnJobStatus.onClick event
        btnJobStatus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "Job Status Button text is " + btnJobStatus.getText());

                // Disable Job Button while processing
                btnJobStatus.setEnabled(false);

                // Assigned: a confirmed pickup cancels auto pickup polling and sets At_Pick_Up. In
                // automatic mode it also starts the waiting service, unless extra waiting is
                // already running.
                if (currentJobStatus == JobStatus.Assigned) {
                    isAtPickup(new ICallback<Boolean, Throwable>() {
                        @Override
                        public void Callback(Boolean isAtPickupConfirmed, Throwable e) {
                            if (isAtPickupConfirmed) {
                                isAtPickupValidated = true;
                                autoPickupCompleted = true;
                                if (autoPickupEnableHandler != null) {
                                    autoPickupEnableHandler.removeCallbacks(mUpdateAutoPickupEnableTask);
                                }
                                setJobStatusToAtPickup();

                                if (!isManualWaitTimeEnabled && !currentJob.is_IsExtraWaitingTimeStarted()) {
                                    startWaitingService();
                                }
                            }
                        }
                    });
                } else if (currentJobStatus == JobStatus.At_Pick_Up) {
                    // At_Pick_Up: the on-board reminder stops. If manual extra waiting is running,
                    // the wait handling decides and the status stays At_Pick_Up; otherwise mileage
                    // tracking starts and the job goes OnBoard at destination 1.
                    if (onBoardNotificationHandler != null) {
                        onBoardNotificationHandler.removeCallbacks(mUpdateOnBoardNotificationTask);
                    }

                    // Update Status from At_Pick_Up to On Board
                    if (currentJob.is_IsExtraWaitingTimeStarted() && isManualWaitTimeEnabled) {
                        ClientData.setPositionChanged(false);
                        stopWaiting();
                    } else {
                        StartAutoFareCalculation();
                        currentJobStatus = JobStatus.OnBoard;
                        currentJob.set_jobStatus("OB");
                        btnJobStatus.setText(R.string.Completed);
                        currentJob.setCurrentJobDestination(1);
                        _currentAddress = 1;
                        OnUpdateStatusComplete(currentJobStatus);
                        destinationFlipper.setDisplayedChild(_currentAddress);
                        setCurrentJob(currentJobStatus);
                    }
                } else {
                    // Past the last drop-off, a press while OnBoard runs the wait handling that
                    // leads to payment and completion; otherwise the destination index moves on by
                    // one.
                    if (currentJob.getCurrentJobDestination() > totalDestinations) {
                        // Update Status to Completed!!!!!!!!
                        if (currentJobStatus == JobStatus.OnBoard) {
                            btnJobStatus.setEnabled(false);
                            waitTimeHandling(); // <-- Automated wait time ui
                        } else {
                            Log.e(TAG, "Unhandled condition in btnJobStatus Click else after [if (currentJobStatus == JobStatus.OnBoard)]");
                        }
                    } else {
                        currentJob.setCurrentJobDestination(currentJob.getCurrentJobDestination() + 1);

                        // Passing the last drop-off keeps _currentAddress on the last page and
                        // stops the automatic waiting service. With 2 drop-offs, a press at
                        // destination 2 makes it 3, _currentAddress stays 2, and the next press
                        // completes.
                        if (currentJob.getCurrentJobDestination() > totalDestinations) {
                            _currentAddress = currentJob.getCurrentJobDestination() - 1;
                            if(!isManualWaitTimeEnabled)
                                stopWaitingService();
                        } else {
                            _currentAddress = currentJob.getCurrentJobDestination();
                        }

                        // Only drop-offs 2 to 4 are set here, because drop-off 1 was set when the
                        // job went OnBoard.
                        if (_currentAddress == 2) {
                            currentJob.setcurrentJobPoint(currentJob.getdestinationPoint2());
                        } else if (_currentAddress == 3) {
                            currentJob.setcurrentJobPoint(currentJob.getdestinationPoint3());
                        } else if (_currentAddress == 4) {
                            currentJob.setcurrentJobPoint(currentJob.getdestinationPoint4());
                        } else {
                            Log.w(TAG, "Unhandled condition in btnJobStatus Click else after [else if (_currentAddress == 4)], _currentAddress value is : " + _currentAddress);
                        }

                        // Flip to Next Destination!!!!
                        destinationFlipper.setDisplayedChild(_currentAddress);
                        ClientData.setPositionChanged(false);
                        waitTimeHandling(); // <-- Automated wait time ui
                        // Next_Destination sends the new _currentAddress to the server on a worker
                        // thread.
                        OnUpdateStatusComplete(JobStatus.Next_Destination);
                    }
                }

                // Enable Job Button next time
                btnJobStatus.setEnabled(true);
            }
        });

        // Automated wait time ui
        btnShowWaitTimeDialog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the waiting screen removes a listener that was added only for manual
                // waiting, and hides the wait display until onResume shows it again.
                if (isLocationChangeStartedByWT) {
                    isLocationChangeStartedByWT = false;
                    removeLocationChangeListener();
                }

                waitTimeLayout.setVisibility(View.GONE);
                Intent intent = new Intent(JobsActivity.this, WaitingTimeActivity.class);
                JobsActivity.this.startActivity(intent);
            }
        });

        btnJobRoute.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showRoute();
            }
        });

        // Update Job Status if receiving any UpdateStatus socket
        if (!serviceConnected) {
            // A resultStatus from a screen that returned before the service connected is sent once
            // here; onResume sends later ones.
            if (resultStatus != null) {
                this.OnUpdateStatusComplete(resultStatus);
            }
            serviceConnected = true;
        }

        tvSpecialInstruction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSpecialInstructionAnimation();
                jobDetailLaunch();
            }
        });

        checkForSpecialInstruction();

        startNearToPickupFeature();
    }

    /**
     * Chooses the payment path once the job is OnBoard past its last drop-off. Charged card or
     * account jobs go to signature, and card-on-device jobs go to the gateway or card screen. Card
     * jobs without extras complete when a signature exists, else go to signature. Card jobs with
     * extras, and cash jobs, open fare details; any other state only logs.
     */
    private void showFareDetailsOnComplete()
    {
        // Show Payment Activity or Process based on condition
        if (currentJobStatus == JobStatus.OnBoard && currentJob.getCurrentJobDestination() > totalDestinations) {
            if(currentJob.isCreditCardCharged() || currentJob.get_paymentType().equals("Account")) {
                Log.d(TAG, "isCreditCardCharged = True, Opening SignatureActivity.");
                startActivityForResult(new Intent(JobsActivity.this, SignatureActivity.class), SIGNATURE_ACTIVITY);
            } else if (currentJob.is_CCPayOnPDA()) {
                String paymentGateway = CMSPreferencesUtil.getInstance(this).getPaymentType();
                if (paymentGateway.equals("Stripe")) {
                    // Waiting time for the gateway screen in milliseconds, never below
                    // get_waitTime times 60 seconds once waiting was recorded. With get_waitTime 5
                    // and 200 s recorded, stopped, it sends 300000; with waiting running and 420 s
                    // recorded, it sends 420000.
                    long totalWaitingTimeInMilis = 0;
                    if (!currentJob.is_IsExtraWaitingTimeStarted() && currentJob.get_extraWaiting() == 0 && (currentJob.get_waitTime() * 60) > 0) {
                        totalWaitingTimeInMilis = currentJob.get_waitTime() * 60 * 1000L;
                    }
                    else if (!currentJob.is_IsExtraWaitingTimeStarted() && currentJob.get_extraWaiting() > 0) {
                        totalWaitingTimeInMilis = currentJob.getTotalWaitingTimeInSec() < (currentJob.get_waitTime() * 60) ? currentJob.get_waitTime() * 60 : currentJob.get_extraWaiting();
                        totalWaitingTimeInMilis *= 1000;
                    }
                    if (currentJob.is_IsExtraWaitingTimeStarted()) {
                        totalWaitingTimeInMilis = currentJob.getTotalWaitingTimeInSec() < (currentJob.get_waitTime() * 60) ? currentJob.get_waitTime() * 60 : currentJob.getTotalWaitingTimeInSec();
                        totalWaitingTimeInMilis *= 1000;
                    }
                    Bundle stripeBundle = new Bundle();
                    stripeBundle.putString("MILES", Double.toString(currentJob.getTotalMiles()));
                    stripeBundle.putLong("WAITING_TIME", totalWaitingTimeInMilis);
                    stripeBundle.putString("WAITING_COST", Double.toString(currentJob.getTotalWaitingCost()));
                    stripeBundle.putString("SURCHARGE", Double.toString(currentJob.get_Surcharge()));
                    stripeBundle.putString("TOTAL_COST", Double.toString(currentJob.getFinalTotalFare()));
                    stripeBundle.putInt("JOB_ID", currentJob.get_Id());
                    stripeBundle.putString("CUSTOMER_EMAIL", currentJob.get_customerEmail());
                    Intent intent = new Intent(JobsActivity.this, StripePayActivityKt.class);
                    intent.putExtra("BUNDLE",stripeBundle);
                    startActivityForResult(intent, STRIPE_PAY_REQUEST_CODE);
                } else {
                    Log.d(TAG, "is_CCPayOnPDA = True, Opening CreditCardActivity.");
                    startActivityForResult(new Intent(JobsActivity.this, CreditCardActivity.class), CREDIT_CARD_ACTIVITY);
                }

            } else if (currentJob.get_paymentType().equals("Credit Card") && (currentJob.get_extraWaiting() == 0 && currentJob.get_extraCharges() == 0)) {
                Log.d(TAG, "Payment type is Credit Card.");

                if (ClientData.getSignatureByteArray() != null) {
                    // Signature Exists
                    Log.d(TAG, "Calling OnUpdateStatusComplete for job completion. ");
                    OnUpdateStatusComplete(JobStatus.Completed);

                } else {
                    Log.d(TAG, "Opening SignatureActivity");
                    startActivityForResult(new Intent(JobsActivity.this, SignatureActivity.class), SIGNATURE_ACTIVITY);
                }
            } else if (currentJob.get_paymentType().equals("Credit Card") && (currentJob.get_extraWaiting() > 0 ||  currentJob.get_extraCharges() > 0)) {
                Log.d(TAG, "Payment type is Credit Card and extra waiting cost : " + currentJob.get_extraWaiting() + "extra charges : " + currentJob.get_extraCharges());
                Intent intent = new Intent(JobsActivity.this, FareDetailsActivity.class);
                intent.putExtra("isJobCompleted", true);
                startActivityForResult(intent, FARE_DETAILS_ACTIVITY);
            } else if (currentJob.get_paymentType().equals("Cash")) {
                Intent intent = new Intent(JobsActivity.this, FareDetailsActivity.class);
                intent.putExtra("isJobCompleted", true);
                startActivityForResult(intent, FARE_DETAILS_ACTIVITY);
            } else {
                Log.e(TAG, "showFareDetailsOnComplete >> No Condition match for cash / creditcard processing.");
            }
        } else {
            Log.e(TAG, "showFareDetailsOnComplete >> No Condition match for Job Status.");
        }
    }

    /**
     * Service connection and socket callback for this activity. It holds the activity directly,
     * and each socket case passes the message to activity methods that post their view work to the
     * UI thread.
     */
    static class JobsState extends AbstractSocketCallback {
        JobsActivity activity = null;

        public JobsState(SocketOperations operation, JobsActivity activity) {
            super(operation, activity, true);
            this.activity = activity;
        }

        void attach(JobsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            super.onServiceConnected(name, service);
            // UI handlers are registered only once the binder is available, because their actions
            // call into the service.
            activity.registeredUIEventHandlers();
        }

        @Override
        public void Callback(SocketOperationMessage socketmsg, final SocketOperations op) {
            switch (op) {
                // UpdateJobDetails marks pickup as validated, so a later At_Pick_Up press skips
                // the GPS checks.
                case UpdateJobDetails:
                    String statusMessage = this.activity.getBaseContext().getString(R.string.job_status_changed);
                    this.activity.isAtPickupValidated = true;
                    this.activity.updateJobDetailOnUIThread(statusMessage, socketmsg);
                    break;

                case GetAllCurrentJobs:
                    this.activity.refreshJobDetailOnUIThread(socketmsg);
                    break;

                // ForceStatusChange queues the change and marks it forced, so finishing skips the
                // success toast. The queue head is processed if no other change is in progress.
                case ForceStatusChange:
                    this.activity.isAtPickupValidated = true;
                    try {
                        this.activity.addJobStatusChange(socketmsg);
                    } catch (JSONException jsonex) {
                        Log.e(TAG, "JSON Error at ForceStatusChange : " + jsonex.getMessage());
                    }
                    this.activity.isForceFullyStatusChanged = true;
                    this.activity.getNextJobStatusChange();
                    break;

                default:
                    Log.d(TAG, "Not implemented Socket Operation : " + op);
                    break;
            }
        }
    }

    /**
     * Binds with the Network service.
     */
    void doBind(ServiceConnection connection) {
        // BIND_AUTO_CREATE starts NetworkService if needed, and isBinded records whether the bind
        // was accepted.
        isBinded = bindService(new Intent(getApplicationContext(), NetworkService.class), connection, Context.BIND_AUTO_CREATE);
        Log.v(TAG, "Service bind result = " + isBinded);
    }

    /**
     * Unbinds from Network service
     */
    void doUnbind(ServiceConnection connection) {
        // The socket callback is unregistered before unbinding, and only after a successful bind.
        if (isBinded && connection != null) {
            jobsState.unregisterCallback();
            unbindService(connection);
            isBinded = false;
            Log.v(TAG, "Service unbind result = " + isBinded);
        }
    }

    /**
     * Starts the sound for the given operation from NotificationHelper and, when asked, a
     * vibration. Playback errors are swallowed, and the caller goes on to its dialog.
     */
    private void playNotification(int operation, boolean vibrate, boolean sound, int vibrationLevel, int repeat) {
        if (sound) {
            try {
                mediaPlayer = NotificationHelper.getMediaPlayer(getBaseContext(), operation, repeat);
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                }
            } catch (IllegalArgumentException e) {
                // Playback failures are ignored
            } catch (SecurityException e) {
                // Playback failures are ignored
            } catch (IllegalStateException e) {
                // Playback failures are ignored
            } catch (IOException e) {
                // Playback failures are ignored
            }
        }

        if (vibrate) {
            vibrator = NotificationHelper.getVibrator(getBaseContext(), operation, repeat, vibrationLevel);
        }

    }

    /**
     * Stops and releases the player and cancels vibration, nulling each so a second call does
     * nothing.
     */
    private void stopNotification() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.getMessage());
            }
            mediaPlayer = null;
        }

        if (vibrator != null) {
            try {
                vibrator.cancel();
                vibrator = null;
            } catch (IllegalStateException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Parses the message into object. A parse error, or a value that is not a JSON object, is
     * logged and leaves object as it was.
     */
    protected void createJSONObject(String jsonMessage) {
        try {
            Object jsonObject = new JSONTokener(jsonMessage).nextValue();
            this.object = ((JSONObject) jsonObject);
            Log.v(TAG, "Length : " + this.object.length());

        } catch (Exception e) {
            Log.e(TAG, "Error in reading JSON");
        }
    }

    /**
     * Reads jobId from object; a missing key is logged and leaves jobId unchanged.
     */
    protected void setJobParameter() {
        try {
            this.jobId = object.getInt("jobId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The server changed a job's details, which ClientData already holds. The screen is filled
     * again from the current job. Runs on the socket thread; getNextJob and setJobFare post their
     * view work to the UI thread.
     */
    private void updateJobDetailOnUIThread(String statusMessage, SocketOperationMessage socketmsg) {
        createJSONObject(socketmsg.getSocketMessage());
        setJobParameter();
        // getNextJob(true) forces setJobDetails, which later sets jobId from the current job on
        // the UI thread.
        StatusUpdated = statusMessage;

        getNextJob(true);
        setJobFare();
    }

    /**
     * ClientData was reloaded with all current jobs. When the job on screen was replaced by
     * another job ("updated"), its per-job state is cleared as in finishCurrentJob, without
     * dropping anything from ClientData; then the screen is filled again. Runs on the socket
     * thread.
     */
    private void refreshJobDetailOnUIThread(SocketOperationMessage socketmsg) {
        JSONObject json = socketmsg.getJsonObject();
        // optBoolean defaults to false, so a reload without the updated flag only refreshes the
        // screen.
        boolean updated = json != null && json.optBoolean("updated", false);
        Job job = ClientData.getCurrentJob();

        // Only a different job id counts as a replacement; the same job reloaded keeps its
        // progress.
        if (updated && currentJob != null && job != null && job.get_Id() != currentJob.get_Id()) {
            Log.d(TAG, "refreshJobDetailOnUIThread >> job " + currentJob.get_Id() + " replaced by " + job.get_Id());
            ClientData.setSignatureByteArray(null);
            isAtPickup = false;
            isAtPickupValidated = false;
            resultStatus = null;
            _currentAddress = 0;
            setEnableJobstatusChange(true);
            showSpecialInstructionAnimation = true;
            pickupLatLngAvailable = false;
            stopNearToPickupFeature();

            // The label and status are reset together on the UI thread, after the field resets
            // above.
            runOnUiThread(new Runnable() {
                public void run() {
                    btnJobStatus.setText(R.string.AtPickup);
                    currentJobStatus = JobStatus.Assigned;
                }
            });
        }

        getNextJob(true);
        setJobFare();
    }

    /**
     * Applies the queue head once setJobStatusChangeDetails has set Status. Codes other than OB
     * and APU end a job: the shown job is finished, or another job is dropped from ClientData and
     * the count label is refreshed. The head is then removed, the gate reopens and the next change
     * is processed, so queued changes such as R then Recall are handled in order within one call
     * chain.
     */
    private void processStatusChange() {
        StatusChange status = getCurrentJobStatusChange();
        isOnBoardNotificationHandlerStarted = false;

        // If Status is not OB or APU Then we need to remove it from Queue
        if ((Status.trim().compareToIgnoreCase("OB") !=0 && Status.trim().compareToIgnoreCase("APU") !=0) && status != null) {
            try {
                // A non-numeric JobId is logged, and the change is still removed below.
                int job_id = Integer.parseInt(status.JobId);

                if (job_id == currentJob.get_Id()) {
                    StopAutoFareCalculation();
                    finishCurrentJob();
                } else {
                    ClientData.finishPendingJob(job_id);

                    Log.d(TAG, "getNextJob runOnUIThread Started.");
                    JobsActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (ClientData.getCurrentJobsCount() > 1) {
                                numberOfJobs.setText(String.valueOf(ClientData.getCurrentJobsCount()));
                            } else {
                                numberOfJobs.setText("");
                            }
                            Log.d(TAG, "getNextJob runOnUIThread Completed.");
                        }
                    });
                }

            } catch (NumberFormatException e) {
                Log.e(TAG, "onCreateDialog (case 0)", e);
            } catch (Exception e) {
                Log.e(TAG, "onCreateDialog (case 0)", e);
            }
        }

        this.stopNotification();
        showStatusChangeDialog = true;
        finishCurrentJobStatusChange();
        getNextJobStatusChange();
        this.Status = "";
    }

    /**
     * Drops the current job from ClientData, clears the signature and per-job flags, and enables
     * the button. It resets the label and status to Assigned on the UI thread, then loads the next
     * job, which closes the screen when none remain. After a forced change the success toast is
     * skipped once.
     */
    private void finishCurrentJob() {
        Log.d(TAG, "finishCurrentJob called");
        if (currentJob != null) {
            ClientData.setSignatureByteArray(null);
            ClientData.finishCurrentJob();
            isAtPickup = false;
            isAtPickupValidated = false;
            resultStatus = null;
            _currentAddress = 0;
            setEnableJobstatusChange(true);
            showSpecialInstructionAnimation = true;

            runOnUiThread(new Runnable() {
                public void run() {
                    btnJobStatus.setText(R.string.AtPickup);
                    currentJobStatus = JobStatus.Assigned;

                    if (currentJob != null) {
                        currentJob.set_jobStatus("A");
                    }
                    if (!isForceFullyStatusChanged) {
                        Toast.makeText(JobsActivity.this, getString(R.string.job_completed_successfully), Toast.LENGTH_LONG).show();
                    } else {
                        isForceFullyStatusChanged = false;
                    }
                }
            });
        }

        // Stop Near to Pickup Feature
        pickupLatLngAvailable = false;
        stopNearToPickupFeature();

        // Forces a rebuild even if ClientData returns the same Job object.
        getNextJob(true);
    }

    /**
     * Copies the job's fields into the cached display strings and views, then syncs the status and
     * the update-price button; it sets views, so it runs on the UI thread. The same Job object
     * without force is skipped, and a null job finishes the activity. A field error is logged, and
     * the lines after the try still run.
     */
    private void setJobDetails(Job job, boolean isForcedRefresh) {
        if (job != null) {
            if (currentJob != job || isForcedRefresh) //(Stop duplication checking)
            {
                currentJob = job;

                try {
                    checkForSpecialInstruction();
                    // Registers jobCallback, through which the job reports FCJ, GACJ and REF.
                    currentJob.setCallback(jobCallback);
                    jobId = job.get_Id();
                    // Assigned variables
                    txtPassengerName = job.get_customerName();
                    // Each & becomes && in the shown name and in the name passed to the details
                    // screen.
                    txtPassengerName = txtPassengerName.replace("&", "&&");
                    txtAccountName = job.get_AccountName();
                    passengerName.setText(txtPassengerName);

                    if (job.getAgentFee() > 0.00) {
                        ivAgentFee.setVisibility(View.VISIBLE);
                    } else {
                        ivAgentFee.setVisibility(View.GONE);
                    }

                    // Pickup Address
                    txtPickup = currentJob.getpickUpPoint().getStreetAddress();
                    txtPickupPostCode = currentJob.getpickUpPoint().getPostCode();

                    // Dropoff Address
                    txtDropoff = currentJob.getdestinationPoint1().getFullAddress();
                    txtDropoffPostCode = currentJob.getdestinationPoint1().getPostCode();

                    totalDestinations = currentJob.DestinationsCount();

                    txtVehicle = currentJob.get_vehicleType();
                    txtContact = currentJob.get_contactNo();

                    txtFlightDetails = currentJob.isAirPortJob() ? currentJob.getFlightDetails() : "N/A";

                    txtComments = currentJob.get_comments();

                    // Checked if inputted string is null or empty and if found, sets text to N/A
                    if (txtComments == null || txtComments.length() <= 0) {
                        txtComments = "N/A";
                    }

                    txtSuitcase = String.valueOf(currentJob.get_suitCases());
                    txtNumberOfPassengers = String.valueOf(currentJob.get_passengers());
                    txtPayment = currentJob.get_paymentType();

                    // job type
                    isAccountJob = currentJob.isAccountJob();

                    /// Address Button values
                    if (currentJob.HasDestinationAddress2()) {
                        txtDropoff2 = currentJob.getdestinationPoint2().getFullAddress();
                        txtDropoff2PostCode = currentJob.getdestinationPoint2().getPostCode();
                    } else {
                        txtDropoff2 = "None";
                    }

                    if (currentJob.HasDestinationAddress3()) {
                        txtDropoff3 = currentJob.getdestinationPoint3().getFullAddress();
                        txtDropoff3PostCode = currentJob.getdestinationPoint3().getPostCode();
                    } else {
                        txtDropoff3 = "None";
                    }

                    if (currentJob.HasDestinationAddress4()) {
                        txtDropoff4 = currentJob.getdestinationPoint4().getFullAddress();
                        txtDropoff4PostCode = currentJob.getdestinationPoint4().getPostCode();
                    } else {
                        txtDropoff4 = "None";
                    }

                    // Apply fare condition
                    if (!PDASettings.is_ShowAccountFare() && currentJob.get_paymentType().trim().contains("Account")) {
                        // With account fares hidden, an account job shows N/A, and the fare block
                        // below skips it when isAccountJob is also true.
                        txtFare = "N/A";
                        // Display Total Travel Amount
                        jobFare.setText(txtFare);
                    }

                    String paymentMode = currentJob.get_paymentType().trim().toLowerCase();
                    // Only account, cash and credit card have labels here; other payment types
                    // leave the previous text.
                    switch(paymentMode) {
                        case "account":
                            tvPaymentType.setText("AC");
                            break;
                        case "cash":
                            tvPaymentType.setText("CASH");
                            break;
                        case "credit card":
                            tvPaymentType.setText("CARD");
                            break;
                    }

                    if (job.get_jobTime() != null) {
                        txtJobTime = currentJob.getJobTimeString();
                    } else {
                        txtJobTime = " N/A";// Setting Pickup Time
                    }
                } catch (Exception e) {
                    Log.e(TAG, "SetJobDetails >> " + e.getMessage());
                }

                // Display Pickup Time
                jobTime.setText(txtJobTime);
                // Set Counter for Total Destinations
                destinationsCounter = totalDestinations;

                // checked job status to display proper estimated job cost
                if (!isAccountJob || ((isAccountJob) && PDASettings.is_ShowAccountFare())) {
                    // Display Payment Mode
                    txtPayment = currentJob.get_paymentType();

                    // The computed total is shown when the fare can differ from the booking: an
                    // updated fare, waiting running or recorded, or drive-as-directed. Otherwise
                    // the booked total is shown.
                    if ((job.get_updatedFare() > 0) || (job.is_IsExtraWaitingTimeStarted()) || job.get_extraWaiting() > 0 || job.is_DriveAsDirected()) {
                        txtFare = String.format("%.2f", totalFare());
                    } else {
                        // Estimated Job Cost
                        txtFare = String.format("%.2f", currentJob.get_totalFare());

                    }

                    // Display Total Travel Amount
                    jobFare.setText(txtFare);
                }

                if (currentJob.isWaitAndReturn()) {
                    tvWaitAndReturn.setText(getString(R.string.wait_and_return));
                    tvWaitAndReturn.setVisibility(View.VISIBLE);
                } else {
                    tvWaitAndReturn.setVisibility(View.GONE);
                }

                setCurrentJobStatus(currentJob);
                SetUpdatePriceVisibility();
            }
        } else {
            this.finish();
        }
    }

    /**
     * Moves local status forward from the job's server code, and only while still Assigned
     * locally, so it never moves status back. APU or OB set status, label and waiting service as a
     * press would.
     */
    private void setCurrentJobStatus(Job currentJob) {
        Log.w(TAG, "In setCurrentJobStatus");
        if(currentJob == null)
            return;

        String jobStatus = currentJob.get_jobStatus();
        if (currentJobStatus == JobStatus.Assigned && !jobStatus.equalsIgnoreCase("A")) {
            if (jobStatus.equalsIgnoreCase("APU")) {
                Log.w(TAG, "In setCurrentJobStatus atPickup");
                isAtPickup = true;
                autoPickupCompleted = true;
                if (autoPickupEnableHandler != null) {
                    autoPickupEnableHandler.removeCallbacks(mUpdateAutoPickupEnableTask);
                }
                currentJobStatus = JobStatus.At_Pick_Up;
                if (currentJob != null) {
                    currentJob.set_jobStatus("APU");
                }
                btnJobStatus.setText(R.string.OnBoard);

                if (!isWaitServiceStarted && !isManualWaitTimeEnabled) {
                    startWaitingService();
                }
            } else if (jobStatus.equalsIgnoreCase("OB")) {
                Log.w(TAG, "In setCurrentJobStatus onboard");
                if(onBoardNotificationHandler != null){
                    onBoardNotificationHandler.removeCallbacks(mUpdateOnBoardNotificationTask);
                }

                btnJobStatus.setText(R.string.Completed);
                currentJobStatus = JobStatus.OnBoard;
                if (currentJob != null) {
                    currentJob.set_jobStatus("OB");
                }

                // OB from the server starts the job at the first drop-off.
                this.currentJob.setCurrentJobDestination(1);

                if (!isWaitServiceStarted && !isManualWaitTimeEnabled) {
                    startWaitingService();
                }

            } else {
                Log.w(TAG, "In setCurrentJobStatus else");
            }
            // Any code other than A, including unrecognised ones, marks pickup as validated.
            isAtPickupValidated = true;
            setCurrentJob(currentJobStatus);
        }
    }

    /**
     * Pending status from a finished payment or signature screen. onResume and
     * registeredUIEventHandlers send it, and finishing or replacing the job clears it.
     */
    JobStatus resultStatus = null;

    /**
     * Loads ClientData's current job into the screen, or closes when no jobs remain.
     * _currentAddress is taken from the job first, so the pages match its stored destination.
     * Pickup coordinates and near-to-pickup are then handled on the calling thread.
     */
    synchronized private void getNextJob(boolean isForcedRefresh) {
        Log.d(TAG, "getNextJob called");
        int jobsCount = ClientData.getCurrentJobsCount();
        if (jobsCount > 0) {
            Log.d(TAG, "jobsCount = " + jobsCount);
            final Job nextJob = ClientData.getCurrentJob();
            // The flipper shows the job's stored destination.
            _currentAddress = nextJob.getCurrentJobDestination();

            // On the UI thread the views are filled at once; from other threads the work is
            // posted, and this method returns before it runs.
            if (AndroidUtil.isUIThread()) {
                Log.d(TAG, "getNextJob Started.");
                setJobDetails(nextJob, isForcedRefresh);
                setFlipperDetails();
                updateFlipper(isForcedRefresh);
                setNumberOfJobs();
                Log.d(TAG, "getNextJob Completed.");
            } else {
                Log.d(TAG, "getNextJob runOnUIThread Started.");
                JobsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        setJobDetails(nextJob, isForcedRefresh);
                        setFlipperDetails();
                        updateFlipper(isForcedRefresh);
                        setNumberOfJobs();
                        Log.d(TAG, "getNextJob runOnUIThread Completed.");
                    }
                });
            }

            // Set Pickup Coordinates before starting
            this.setPickupLatLng();

            // Start Near to Pickup Feature
            startNearToPickupFeature();
        } else {
            this.close();
        }
    }

    /**
     * The send runs on a worker thread and reads jobsState when it starts.
     */
    private void sendMessageToOperator(final String message) {
        new Thread(new Runnable() {
            public void run() {
                jobsState.getServiceBinder().SendMessageToAgent(message);
            }
        }, "Job_sendMessageToOperator").start();

    }

    /**
     * Updates the job count, shown only when more than one job is queued. When jobId differs from
     * the shown job and the queue shrank, for example from 3 to 2, the label and status are reset
     * to Assigned.
     */
    private void setNumberOfJobs() {

        currentNumberOfJobsInQueue = ClientData.getCurrentJobsCount();

        if (jobId != currentJob.get_Id() && currentNumberOfJobsInQueue < previousNumberOfJobsInQueue) {
            // Completed---
            currentJobStatus = JobStatus.Completed;
            if (currentJob != null) {
                currentJob.set_jobStatus("R");
            }
            btnJobStatus.setText(R.string.AtPickup);

            // Assigned-----
            currentJobStatus = JobStatus.Assigned;
            currentJob.set_jobStatus("A");
        }
        previousNumberOfJobsInQueue = currentNumberOfJobsInQueue;

        if (ClientData.getCurrentJobsCount() > 1) {
            numberOfJobs.setText(String.valueOf(ClientData.getCurrentJobsCount()));
        } else {
            numberOfJobs.setText("");
        }
    }

    /**
     * The job's final total fare rounded to 2 places by ClientData.round; callers format it with
     * %.2f.
     */
    private double totalFare() {
        double fare = currentJob.getFinalTotalFare();
        return ClientData.round(fare, 2);
    }

    /**
     * Runs every second from mUpdateTimeTask. It computes waiting time as the gateway payload does
     * and shows it as m:ss, so 125 s shows 2:05. When the seconds part is 1, it refreshes the job
     * details so the fare updates.
     */
    private void setFareDetails()
    {
        long totalTimeMillis = 0;

        if (!currentJob.is_IsExtraWaitingTimeStarted() && currentJob.get_extraWaiting() == 0 && (currentJob.get_waitTime() * 60) > 0) {
            totalTimeMillis = currentJob.get_waitTime() * 60 * 1000L;
        }
        else if (!currentJob.is_IsExtraWaitingTimeStarted() && currentJob.get_extraWaiting() > 0) {
            totalTimeMillis = currentJob.getTotalWaitingTimeInSec() < (currentJob.get_waitTime() * 60) ? currentJob.get_waitTime() * 60 : currentJob.get_extraWaiting();
            totalTimeMillis *= 1000;
        }
        if (currentJob.is_IsExtraWaitingTimeStarted()) {
            totalTimeMillis = currentJob.getTotalWaitingTimeInSec() < (currentJob.get_waitTime() * 60) ? currentJob.get_waitTime() * 60 : currentJob.getTotalWaitingTimeInSec();
            totalTimeMillis *= 1000;
        }

        int seconds = (int) (totalTimeMillis / 1000);
        int minutes = seconds / 60;
        seconds = seconds % 60;

        String jobTimerMessage;
        // Seconds under 10 get a leading zero but minutes are not padded, so 65 s shows 1:05 and
        // 600 s shows 10:00.
        if (seconds < 10) {
            jobTimerMessage = "    " + minutes + ":" + "0" + seconds;
        } else {
            jobTimerMessage = "    " + minutes + ":" + seconds;
        }
        tvWaitTime.setText(jobTimerMessage);

        if (seconds == 1) {
            setJobDetails(currentJob, true);
            jobFare.invalidate();
        }
    }

    /**
     * Receives events from the Job. FCJ queues a recall for that job and shows the status alert on
     * the UI thread. GACJ asks the service for all current jobs on a worker thread, REF reloads
     * the screen, and other values are logged.
     */
    final private ICallback<Object, String> jobCallback = new ICallback<Object, String>() {
        @Override
        public void Callback(Object source, final String value) {
            Log.d(TAG, "Callback has been called from Job ID : " + source.toString() + ", with value : " + value);

            if (value.equalsIgnoreCase("FCJ")) {
                isForceFullyStatusChanged = true;
                final Job curJob = (Job) source;
                JobsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            StatusUpdated = getString(R.string.jobs_updated_disconnection);
                            addJobStatusChangeForRecall(curJob, "Recall");
                            getNextJobStatusChange();
                            showAlertDialog();
                        } catch (Exception e) {
                            Log.e(TAG, "Callback >> Error", e);
                        }
                    }
                });
            } else if (value.equalsIgnoreCase("GACJ")) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            if (jobsState != null) {
                                jobsState.getServiceBinder().getAllCurrentJobs();
                            } else {
                                Log.w(TAG, "jobState object is Null.");
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Callback 2 >> Error", ex);
                        }
                    }
                }, "getAllCurrentJobs").start();
            } else if (value.equalsIgnoreCase("REF")) {
                Log.d(TAG, "Refreshing Job : " + value);
                getNextJob(true);
            } else {
                Log.d(TAG, "Callback not implemented for value : " + value);
            }
        }
    };


    // <-- Automated wait time ui

    // This variable will indicate notification timer status, if timer is on this
    // will be true
    boolean timerOnStatus = false;

    // Required for timer recall
    private Runnable mUpdateTimeTask = new Runnable() {
        // Posting again one second after now keeps the display ticking; an exception in
        // setFareDetails skips the repost and stops it.
        public void run() {
            try {
                setFareDetails();
                // Repeat again same after 1 sec
                mHandler.postAtTime(this, SystemClock.uptimeMillis() + 1000);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    };

    /**
     * Last text passed to UpdateNumberOfJobs, read later by the runnable it posts.
     */
    String operatorMessage;
    /**
     * Last JSON object parsed by createJSONObject.
     */
    JSONObject object = null;
    /**
     * Drop point from a WaitTimer Stop broadcast for drive-as-directed jobs; 0.0 until one
     * arrives.
     */
    double lastLocationLat = 0.0;
    double lastLocationLng = 0.0;

    // Broadcast receiver to manage start and stop wait timer
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Handles WaitTimer broadcasts registered in registeredUIEventHandlers. Start shows the
        // ticking wait display; Stop stores the drop point for drive-as-directed jobs, stops the
        // display and refreshes the page and fare. timerOnStatus stops repeated Start or Stop
        // broadcasts from acting twice.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String timerMessage = intent.getStringExtra("status");

            // if timer-status is not started (true) then start timer
            if (timerMessage == "Start" && !timerOnStatus) {
                waitTimeLayout.setVisibility(View.VISIBLE); // show notification dialog
                mHandler = new Handler();
                mHandler.postDelayed(mUpdateTimeTask, 100); // start timer recall

                setJobDetails(currentJob, true);

                // set status
                timerOnStatus = true;
            } else if (timerMessage == "Stop" && timerOnStatus) {

                if(currentJob.is_DriveAsDirected()) {
                    lastLocationLat = intent.getDoubleExtra("lastlocationLat", 0.0);
                    lastLocationLng = intent.getDoubleExtra("lastlocationLong", 0.0);
                }

                if(mHandler != null)
                    mHandler.removeCallbacks(mUpdateTimeTask); // <-- Automated wait time ui

                // hide notification dialog
                waitTimeLayout.setVisibility(View.GONE);
                // set status
                timerOnStatus = false;

                destinationFlipper.setDisplayedChild(_currentAddress);
                setJobDetails(currentJob, true);
                jobFare.invalidate();
            }
        }

    };

    /**
     * Parses the socket message as a JSON object, keeps its jobId, or 0 when absent, and the whole
     * message as details, and appends the change to the queue. setJobStatusChangeDetails later
     * reads jobStatus from those details.
     */
    private void addJobStatusChange(SocketOperationMessage socketmsg) throws JSONException {
        String jsonMessage = socketmsg.getSocketMessage();
        StatusChange status = new StatusChange();

        // Parsing string to JSON
        JSONObject jts = (JSONObject) new JSONTokener(jsonMessage).nextValue();
        if (jts == null)
            throw new JSONException("JSON string is not valid.");

        status.JobId = jts.has("jobId") ? jts.getString("jobId") : "0";
        status.Details = jsonMessage;

        Log.d(TAG, "Status has been changed forcefully of Job :" + status.JobId + " to [" + status.Details + "]");

        try {
            synchronized (jobStatusChangeQueueLock) {
                jobStatusChangeQueue.add(status);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Queues a change whose details are the bare message, such as Recall; JSONTokener reads that
     * unquoted word as a String, so Status becomes Recall.
     */
    protected void addJobStatusChangeForRecall(Job job, String message) {
        StatusChange status = new StatusChange();
        status.Details = message;
        int job_id = job.get_Id();

        status.JobId = Integer.toString(job_id);
        Log.d(TAG, "Status has been changed forcefully during disconnected");

        try {
            synchronized (jobStatusChangeQueueLock) {
                jobStatusChangeQueue.add(status);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Removes the head once its change has been processed; an empty queue is left as it is.
     */
    protected void finishCurrentJobStatusChange() {
        try {
            synchronized (jobStatusChangeQueueLock) {
                int count = jobStatusChangeQueue.size();

                if (count > 0) {
                    jobStatusChangeQueue.remove();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    protected void clearAllJobStatusChange() {
        try {
            if (jobStatusChangeQueue != null) {
                synchronized (jobStatusChangeQueueLock) {
                    jobStatusChangeQueue.clear();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * An exception returns the count read so far, which is 0 if the size was never read.
     */
    protected int getCurrentJobStatusChangeCount() {
        int count = 0;

        try {
            synchronized (jobStatusChangeQueueLock) {
                count = jobStatusChangeQueue.size();
            }
        } catch (Exception e) {
            // count stays as read so far
        }

        return count;
    }

    /**
     * Peeks without removing, so the head stays until finishCurrentJobStatusChange.
     */
    protected StatusChange getCurrentJobStatusChange() {
        synchronized (jobStatusChangeQueueLock) {
            StatusChange status = null;
            int count = jobStatusChangeQueue.size();
            if (count > 0) {
                status = jobStatusChangeQueue.peek();
            }

            return status;
        }
    }

    /**
     * Starts processing the head when one exists and no change is in progress. The gate closes
     * before processing and reopens in processStatusChange, which calls back here for the next
     * change.
     */
    protected void getNextJobStatusChange() {
        int statusChangeCount;

        Log.i(TAG, "getNextJobStatusChange() called...");
        statusChangeCount = this.getCurrentJobStatusChangeCount();

        if (statusChangeCount > 0 && showStatusChangeDialog) {
            showStatusChangeDialog = false;
            final StatusChange status = this.getCurrentJobStatusChange();
            this.setJobStatusChangeDetails(status.Details);
        }
    }

    /**
     * Reads the status code from the details, either the jobStatus field of a JSON object or a
     * bare string, and builds the message from the matching status word. Unknown codes keep only
     * the base message, and a parse failure leaves Status as it was. Details holding jobStatus R
     * give the completed wording and end the job.
     */
    protected void setJobStatusChangeDetails(String jsonMessage) {
        Log.v(TAG, "setJobStatusChangeDetails() called...");
        String statusMessage = this.getString(R.string.status_message);
        try {
            Object o = new JSONTokener(jsonMessage).nextValue();

            if (o instanceof JSONObject) {
                JSONObject jobStatusChange = ((JSONObject) o);
                Status = jobStatusChange.getString("jobStatus");
            } else if (o instanceof String) {
                Status = ((String) o);
            } else {
                Log.e(TAG, "setJobStatusChangeDetails >> o is " + o.toString() );
            }
        } catch (JSONException e) {
            Log.e(TAG, "setJobStatusChangeDetails", e);
        }
        catch (Exception e) {
            Log.e(TAG, "setJobStatusChangeDetails", e);
        }

        if (Status.trim().compareToIgnoreCase("R") == 0) {
            statusMessage += " " + this.getString(R.string.status_completed);
        } else if (Status.trim().compareToIgnoreCase("Recall") == 0) {
            statusMessage += " " + this.getString(R.string.status_recalled);
        } else if (Status.trim().compareToIgnoreCase("Cancel") == 0) {
            statusMessage += " " + this.getString(R.string.status_canceled);
        } else if (Status.trim().compareToIgnoreCase("NPU") == 0) {
            statusMessage += " " + this.getString(R.string.status_no_show);
        } else if (Status.trim().compareToIgnoreCase("APU") == 0) {
            statusMessage += " " + this.getString(R.string.status_on_route);
        } else if (Status.trim().compareToIgnoreCase("OB") == 0) {
            statusMessage += " " + this.getString(R.string.status_on_board);
        }

        StatusUpdated = statusMessage;
        this.processStatusChange();
    }

    private void showCustomAlertDialog(){

        MessageBoxParameters boxParameters = new MessageBoxParameters();
        boxParameters.setMessageId(MessageBoxActivity.MESSAGE_BOX);
        boxParameters.setTitle(getString(R.string.status));
        boxParameters.setMessage(StatusUpdated);

        Intent intent = new Intent(getApplicationContext(), MessageBoxActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtras(boxParameters.getBundle());
        startActivity(intent);

    }

    /**
     * Posts to the UI thread, so worker threads may call it. Hidden account fares show N/A;
     * otherwise the rounded total is shown.
     */
    private void setJobFare() {
        JobsActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (currentJob != null) {
                        if (!PDASettings.is_ShowAccountFare() && currentJob.get_paymentType().trim().contains("Account")) {
                            jobFare.setText("N/A");
                        } else {
                            String newFare = String.format("%.2f", totalFare());
                            jobFare.setText(newFare);
                        }

                        jobFare.invalidate();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "LocationChange 2 >> Error", e);
                }
            }
        });
    }

    /**
     * Requests the orientation that matches the present rotation, which fixes the activity in it.
     */
    @SuppressLint({"InlinedApi", "WrongConstant"})
    private void setCurrentOrientation() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int displayRotation = display.getRotation();
        Log.d(TAG, "setCurrentOrientation(): " + display.getRotation());

        switch (displayRotation) {
            case Surface.ROTATION_0:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                Log.d(TAG, displayRotation + " == " + ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            case Surface.ROTATION_90:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                Log.d(TAG, displayRotation + " == " + ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;

            case Surface.ROTATION_180:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                Log.d(TAG, displayRotation + " == " + ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;

            case Surface.ROTATION_270:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                Log.d(TAG, displayRotation + " == " + ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
        }
    }

    /**
     * Closes any reminder that is showing, then on the UI thread plays the repeating sound and
     * vibration, shows dialog 7, and stops polling until the dialog is answered.
     */
    private void showOnBoardDialog() {
        this.closeOnBoardDialog();

        this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    playNotification(7, true, true, NotificationHelper.VIBRATOR_SHORT, NotificationHelper.REPEAT);
                    showDialog(7);
                    if(onBoardNotificationHandler != null) {
                        onBoardNotificationHandler.removeCallbacks(mUpdateOnBoardNotificationTask);
                    }
                } catch(Exception ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        });
    }

    private void closeOnBoardDialog() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    stopNotification();
                    dismissDialog(7);
                } catch (java.lang.IllegalArgumentException illegalArgumentEx) {
                    // DO NOTHING
                }
            }
        });
    }

    /**
     * Shows an operator text in the job count view in place of the number; the next
     * setNumberOfJobs call overwrites it.
     */
    public void UpdateNumberOfJobs(String message) {
        this.operatorMessage = message;

        JobsActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    numberOfJobs.setText(operatorMessage);

                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
    }

    private void enableDisableJobButton() {
        // Job status button back to enable
        JobsActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnJobStatus.setEnabled(enableJobstatusChange);
            }
        });
    }

    /**
     * No Show is offered only At_Pick_Up. Without distance checking it opens 2 minutes after
     * check-in; with it, it opens within 804.672 m of a known pickup point. Otherwise it opens 5
     * minutes after check-in, so a driver 1 km away waits 5 minutes while one 500 m away may use
     * it at once.
     */
    private boolean enableNoShow(){
        if(currentJobStatus != JobStatus.At_Pick_Up) {
            return false;
        }else if(!PDASettings.is_DriverDistanceCheckingForNoShow() && DateUtil.getDifferenceInMins(new Date(), currentJob.getJobStatusCheckInTime()) >= 2) {
            return true;
        }else if(PDASettings.is_DriverDistanceCheckingForNoShow() && ClientData.getLocation() != null && currentJob != null && currentJob.getpickUpPoint().getLatitude() != 0) {
            try{
                float[] results = new float[3];
                Location.distanceBetween(ClientData.getLocation().getLatitude(), ClientData.getLocation().getLongitude(),
                        currentJob.getpickUpPoint().getLatitude(), currentJob.getpickUpPoint().getLongitude(), results);

                if(results[0] <= 804.672f )
                    return true;
            }catch (Exception e){
                Log.e(TAG, "enableNoShow", e);
            }
        }

        return DateUtil.getDifferenceInMins(new Date(), currentJob.getJobStatusCheckInTime()) >= 5;
    }

    /**
     * Starts manual extra waiting from now, refreshes the menu and fare, and opens the waiting
     * screen; stopWaitTime later stores the elapsed seconds.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startWaiting() {
        long startTime = System.currentTimeMillis();
        currentJob.set_IsExtraWaitingTimeStarted(true);
        currentJob.set_startExtraWaitingTime(startTime);
        invalidateOptionsMenu();
        setJobDetails(currentJob, true);

        startActivity(new Intent(this, WaitingTimeActivity.class));
    }

    /**
     * Starts AutomateWaitingTime; a failure is logged, and isWaitServiceStarted stays false.
     */
    private void startWaitingService(){
        Intent serviceIntent = new Intent(this, AutomateWaitingTime.class);
        try {
            startService(serviceIntent);
            isWaitServiceStarted = true;
        } catch (Exception e) {
            Log.d("-------CMS service wait", e.getMessage());
        }
    }

    private void stopWaitingService(){
        Intent serviceIntent = new Intent(this, AutomateWaitingTime.class);
        stopService(serviceIntent);
        timerOnStatus = false;
        isWaitServiceStarted = false;
    }

    /**
     * Ends extra waiting: stops the display timer and removes a wait-owned listener. It stores the
     * job's total waiting seconds as extra waiting and clears the running flag, then refreshes the
     * menu, page and fare.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void stopWaitTime()
    {
        // Automated wait time
        if(currentJob != null && currentJob.is_IsExtraWaitingTimeStarted()){
            mHandler.removeCallbacks(mUpdateTimeTask);
            waitTimeLayout.setVisibility(View.GONE);
        }

        if (isLocationChangeStartedByWT) {
            isLocationChangeStartedByWT = false;
            removeLocationChangeListener();
        }

        currentJob.set_extraWaiting(currentJob.getTotalWaitingTimeInSec());
        currentJob.set_IsExtraWaitingTimeStarted(false);
        invalidateOptionsMenu();
        // Flip to Next Destination!!!!
        destinationFlipper.setDisplayedChild(_currentAddress);
        setJobDetails(currentJob, true);
        jobFare.invalidate();
    }

    /**
     * Reads the wait-handling preference, default 2. Mode 1 stops manual waiting and goes to
     * payment. Mode 2 asks with dialog 3 while manual waiting runs, does nothing while automatic
     * waiting runs, and goes to payment when no waiting runs. Other values only log.
     */
    private void waitTimeHandling() {
        int prefWaitTimeHandling = this.prefWaitTimeHandling();

        Log.v(TAG, " prefered WaitTime Handling value :" + prefWaitTimeHandling);

        switch (prefWaitTimeHandling) {
            case 1:
                if(currentJob.is_IsExtraWaitingTimeStarted() && isManualWaitTimeEnabled) {
                    stopWaitTime();
                }
                showFareDetailsOnComplete();
                break;

            case 2:
                if (currentJob.is_IsExtraWaitingTimeStarted()) {
                    if (isManualWaitTimeEnabled)
                        showDialog(3);
                } else {
                    showFareDetailsOnComplete();
                }
                break;

            default:
                Log.d(TAG, "Unimplementd case :" + prefWaitTimeHandling);
                break;
        }
    }

    protected String WaitingTimeMessage() {

        CharSequence waitingMessage = null;

        if (ClientData.isPositionChanged()) {
            waitingMessage = getText(R.string.waiting_message_position_change);
        } else {
            waitingMessage = getText(R.string.waiting_message_default);
        }

        return waitingMessage.toString();
    }

    /**
     * A stored value that is not a number makes Integer.valueOf throw NumberFormatException to the
     * caller.
     */
    private int prefWaitTimeHandling() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String value = preferences.getString("pref.job.wait.time.handling", "2");

        return Integer.valueOf(value);
    }

    /**
     * Posts the wait handling to the UI thread, so the location listener can start it from the
     * poller's thread.
     */
    private void stopWaiting() {
        JobsActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    waitTimeHandling();
                }catch (Exception e){
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Builds the managed dialogs: 0 status, 1 and 2 fare and payment choice, 3 stop waiting, 4
     * progress, 5 print receipt, 6 pickup refused, 7 on-board reminder. Each is built once until
     * removeDialog, so changing text must be set again in onPrepareDialog or the dialog removed
     * after use.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                 return new AlertDialog.Builder(JobsActivity.this)
                         .setIcon(R.drawable.alert_dialog_icon)
                         .setTitle(R.string.status)
                         .setMessage(StatusUpdated)
                         .setCancelable(false)
                         .setNegativeButton(getString(R.string.ok),new DialogInterface.OnClickListener(){

                                 public void onClick(DialogInterface dialog, int whichButton){
                                     dialog.dismiss();
                                     removeDialog(0);
                                 }
                             }
                          ).create();

            case 1:
                 String _statusMessage = getString(R.string.tv_status) + " " + txtFare;
                 return new AlertDialog.Builder(JobsActivity.this)
                         .setIcon(R.drawable.ic_dialog_info)
                         .setTitle(R.string.status)
                         .setMessage(_statusMessage)
                         .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int whichButton) {
                                 dialog.dismiss();
                                 removeDialog(1);
                                 showDialog(2);
                            }
                        }).create();

            case 2:
                 return new AlertDialog.Builder(JobsActivity.this)
                         .setIcon(R.drawable.ic_dialog_info)
                         .setTitle(R.string.PaymentActivity)
                         .setMessage(R.string.paymentMode_message)
                         .setPositiveButton(getString(R.string.CreditCard), new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int whichButton) {
                                Toast.makeText(JobsActivity.this, getString(R.string.not_implemented), Toast.LENGTH_LONG).show();
                                dialog.dismiss();
                                 removeDialog(2);
                            }
                         })
                         .setNegativeButton(getString(R.string.Cash), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                 // Cash completes the job through OnUpdateStatusComplete, puts
                                 // local status back to Assigned for the next job, and closes when
                                 // no jobs remain.
                                 currentJobStatus = JobStatus.Completed;
                                 if (currentJob != null) {
                                     currentJob.set_jobStatus("R");
                                 }
                                 btnJobStatus.setText(R.string.AtPickup);
                                 OnUpdateStatusComplete(currentJobStatus);
                                 currentJobStatus = JobStatus.Assigned;
                                 if (currentJob != null) {
                                     currentJob.set_jobStatus("A");
                                 }
                                 if (ClientData.getCurrentJobsCount() <= 0) {
                                    doUnbind(jobsState);
                                    JobsActivity.this.close();
                                 }
                                 dialog.dismiss();
                                 removeDialog(2);
                            }
                        })
                        .create();

            case 3:
                 // Stop manual wait time
                 return new AlertDialog.Builder(JobsActivity.this).
                     setIcon(R.drawable.ic_dialog_info).
                     setTitle("Stop Waiting Time").
                     setCancelable(false).
                     setMessage(WaitingTimeMessage()).
                     setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                        // Yes stops waiting and moves on to payment; both buttons arm
                        // stop-on-movement again.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            stopWaitTime();
                            showFareDetailsOnComplete();
                            dialog.dismiss();
                            removeDialog(3);
                            showDialogtoStopWaiting = true;
                        }
                     }).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            removeDialog(3);
                            showDialogtoStopWaiting = true;
                        }
                     }).create();

            case 4:
                 ProgressDialog dialog;
                 dialog = new ProgressDialog(this);
                 dialog.setMessage(getString(R.string.processing));
                 dialog.setIndeterminate(true);
                 dialog.setCancelable(true);
                 return dialog;

            case 5:
                 return new AlertDialog.Builder(JobsActivity.this)
                         .setIcon(R.drawable.ic_dialog_info)
                         .setTitle(R.string.print_receipt)
                         .setMessage(R.string.print_receipt_ask)
                         .setCancelable(false)
                         .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                             // Yes prints; printReceipt finishes the job when printing reports no
                             // message, or when the printer model is not set and its error is
                             // acknowledged.
                             public void onClick(DialogInterface dialog, int whichButton) {
                                printReceipt();
                            }
                         }).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                removeDialog(5);
                                finishCurrentJob();
                            }
                         }).create();

            case 6:
                 return new AlertDialog.Builder(JobsActivity.this)
                         .setIcon(R.drawable.alert_dialog_icon)
                         .setTitle("At Pickup not allowed!")
                         .setMessage("You are currently not near to pickup loacation.")
                         .setCancelable(false)
                         .setNegativeButton(getString(R.string.ok),new DialogInterface.OnClickListener(){

                             public void onClick(DialogInterface dialog, int whichButton){
                                dialog.dismiss();
                                removeDialog(0);
                                }
                         }).create();

            case 7:
                 return new AlertDialog.Builder(JobsActivity.this)
                         .setIcon(R.drawable.ic_dialog_info)
                         .setTitle(R.string.on_board_notification_title)
                         .setMessage(R.string.on_board_notification_message)
                         .setCancelable(false)
                         .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dismissOnBoardNotificationDialog(dialog);
                                /*Just click btnJobStatus, User confirms and wants to change status to OnBoard*/
                                btnJobStatus.callOnClick();
                            }
                        }).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dismissOnBoardNotificationDialog(dialog);
                            }
                        }).create();
        }
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 0 is reused, so its message is refreshed from StatusUpdated each time it is
        // shown.
        if (id == 0) {
            AlertDialog alert = (AlertDialog) dialog;
            alert.setMessage(StatusUpdated);
            alert.show();
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Removes the reminder and its sound and polls again in 60 seconds, so No only snoozes it;
     * after Yes, the status press removes that poll.
     */
    private void dismissOnBoardNotificationDialog(DialogInterface dialog) {
        dialog.dismiss();
        removeDialog(7);
        stopNotification();
        if (onBoardNotificationHandler != null) {
            onBoardNotificationHandler.postDelayed(mUpdateOnBoardNotificationTask, 60000);
        }
    }

    private void closeDialog() {
        if (JobAcceptanceDialog != null) {
            JobAcceptanceDialog.dismiss();
            JobAcceptanceDialog = null;
        }
    }

    public void showAlertDialog() {
        JobsActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    closeDialog();
                    playNotification(NotificationHelper.ALERT_OR_ERROR, true, true, NotificationHelper.VIBRATOR_SHORT, NotificationHelper.NOT_REPEAT);
                    showDialog(0);
                } catch(Exception ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        });
    }

    /**
     * With the printer preference on, asks with dialog 5 whether to print; otherwise the job is
     * finished at once.
     */
    private void showReceiptDialog() {
        closeReceiptDialog();

        JobsActivity.this.runOnUiThread(new Runnable() {
            public void run() {

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(JobsActivity.this);
                String key = getString(R.string.pref_printer_device_enable_key);
                boolean isPrinterEnabled = preferences.getBoolean(key, false);

                if (isPrinterEnabled) {
                    try {
                        playNotification(NotificationHelper.ALERT_OR_ERROR, true, true, NotificationHelper.VIBRATOR_SHORT, NotificationHelper.NOT_REPEAT);
                        showDialog(5);
                    } catch(Exception ex) {
                        Log.e(TAG, ex.toString());
                    }
                } else {
                    finishCurrentJob();
                }
            }
        });
    }

    private void closeReceiptDialog() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    dismissDialog(5);
                } catch (java.lang.IllegalArgumentException illegalArgumentEx) {
                    // DO NOTHING
                }
            }
        });
    }

    /**
     * Needs Bluetooth on; otherwise the enable request starts and the job stays open. The model
     * preference holds three comma-separated integers, default 0,0,0. A first value of 0 shows an
     * error that finishes the job when acknowledged; an undiscovered printer shows an error and
     * leaves the job open. Otherwise the receipt is formatted and printed.
     */
    @SuppressLint("DefaultLocale")
    private void printReceipt() {
        if (!enableBluetooth()) return;

        Date reportDate = new Date();

        String settingsKey = getString(R.string.pref_printer_device_model_key);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String settings = preferences.getString(settingsKey, "0,0,0");
        String[] vals = settings.split(",");

        final UIHelper notifyUser = new UIHelper(this);

        try
        {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int button) {
                    dialog.dismiss();
                    finishCurrentJob();
                }
            };

            if (vals.length == 3 && Integer.parseInt(vals[0]) != 0) {
                String friendlyName = PrinterSettingUtil.getFriendlyName(this);
                if (TextUtils.isEmpty(friendlyName)) {
                    notifyUser.showErrorDialogOnGuiThread(
                            "Printer is not discovered yet. Kindly use Discover Printer option in Settings to configure it properly.");
                    return;
                }
            }
            else {
                notifyUser.showErrorDialogOnGuiThread("Printer Model is not configured", onClickListener);
                return;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "printReceipt", e);
        }

        String key = getString(R.string.pref_printer_device_currency_symbol_key);
        boolean showCurrencySymbol = preferences.getBoolean(key, false);
        int printerModel = Integer.parseInt(vals[0]);
        int printerSetting1 = Integer.parseInt(vals[1]);
        int printerSetting2 = Integer.parseInt(vals[2]);
        String companyName = PDASettings.getMsCompanyName();
        String tempDate = "";
        String tempTime = "";

        try
        {
            tempDate = DateUtil.toStringFormattedDateTime(reportDate, "dd-MM-yyyy");
            tempTime = DateUtil.toStringFormattedDateTime(reportDate, "hh:mm aa");
        }
        catch (ParseException e) {
            Log.e(TAG, e.toString());
        }

        String customerName = currentJob.get_customerName();
        String jobNumber = String.valueOf(currentJob.get_Id());
        String pickUpAddress = currentJob.getpickUpPoint().getFullAddress();
        String destination1Address = currentJob.getdestinationPoint1().getFullAddress();
        String destination2Address = currentJob.getdestinationPoint2().getFullAddress();
        String destination3Address = currentJob.getdestinationPoint3().getFullAddress();
        String destination4Address = currentJob.getdestinationPoint4().getFullAddress();
        String totalMilesString = String.format(Locale.getDefault(), "%.2f", currentJob.getTotalMiles());
        String distanceMeasurementUnit = PDASettings.getDistanceUnit();
        String currencySymbol = showCurrencySymbol ? PDASettings.getPriceSymble() : "";

        int waitSeconds = currentJob.getTotalWaitingTimeInSec();
        int minutes = waitSeconds / 60;
        // Wait time prints as mm:ss with both parts padded, so 125 s prints 02:05.
        int seconds = waitSeconds % 60;

        Formatter formatter = new Formatter();
        String totalWaitTime = formatter.format("%1$02d:%2$02d", minutes, seconds).toString();
        formatter.close();

        String totalWaitingCost = String.format(Locale.getDefault(), "%.2f", currentJob.getTotalWaitingCost());
        String surcharge = String.format(Locale.getDefault(), "%.2f", currentJob.get_Surcharge());
        String extraCharges = String.format(Locale.getDefault(), "%.2f", currentJob.get_extraCharges());
        String fareForMiles = String.format(Locale.getDefault(), "%.2f", currentJob.getFareForMiles());
        String finalTotalFare = String.format(Locale.getDefault(), "%.2f", currentJob.getFinalTotalFare());

        IPrintCallback callback = new IPrintCallback() {
            public void PrintCompleted(final String message) {
                if (TextUtils.isEmpty(message)) {
                    finishCurrentJob();
                } else {
                    JobsActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(JobsActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        };

        // Configuration and detail share the same bundle
        Bundle reportBundle = new Bundle();

        ReportConfiguration configuration = new ReportConfiguration(reportBundle, printerSetting1, printerModel,
                printerSetting2, 5, 3, 4, 1, 0, 2, 0, 3, 0, 4);

        ReportDetail reportDetail = new ReportDetail(reportBundle, configuration, reportDate,
                companyName, tempDate, tempTime, customerName, jobNumber, pickUpAddress, destination1Address,
                destination2Address, destination3Address, destination4Address, totalMilesString, distanceMeasurementUnit,
                currencySymbol, totalWaitTime, totalWaitingCost, surcharge, extraCharges, fareForMiles, finalTotalFare);

        JobReceiptPrint printer = new JobReceiptPrint();
        printer.print(this, reportDetail, callback);
    }

    /**
     * Returns true only when an adapter exists and is on. When it is off, the system enable
     * request starts, answered in onActivityResult, and false is returned.
     */
    public boolean enableBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = true;

        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.bluetooth_device_not_supported, Toast.LENGTH_SHORT).show();
            isEnabled = false;
        }else if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            isEnabled = false;
        }

        return isEnabled;
    }

    /**
     * Blinks the instruction label when the comments are not N/A, until the driver taps it.
     * stopSpecialInstructionAnimation clears the flag, so later refreshes of this job leave the
     * label hidden.
     */
    private void checkForSpecialInstruction() {
        if(showSpecialInstructionAnimation) {
            if(!currentJob.get_comments().equalsIgnoreCase("N/A")) {
                startSpecialInstructionAnimation();
            } else {
                stopSpecialInstructionAnimation();
            }
        }
    }

    private void startSpecialInstructionAnimation() {
        Log.d(TAG, "Start Special Instruction Animation");
        // Fades between transparent and opaque over 500 ms, reversing endlessly.
        Animation animation1 = new AlphaAnimation(0.0f, 1.0f);
        animation1.setDuration(500);
        animation1.setStartOffset(20);
        animation1.setRepeatMode(Animation.REVERSE);
        animation1.setRepeatCount(Animation.INFINITE);
        tvSpecialInstruction.startAnimation(animation1);
        tvSpecialInstruction.setVisibility(View.VISIBLE);
    }

    private void stopSpecialInstructionAnimation() {
        Log.d(TAG, "Stop Special Instruction Animation");
        showSpecialInstructionAnimation = false;
        tvSpecialInstruction.clearAnimation();
        tvSpecialInstruction.setVisibility(View.GONE);
    }

    /**
     * A swipe right shows the previous page and a swipe left the next, judged only by the down and
     * up X. With pickup-only display on, swiping is blocked while Assigned or At_Pick_Up.
     * Returning true consumes every touch on the flipper.
     */
    @Override
    public boolean onTouch(View arg0, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downXValue = event.getX();

                break;

            case MotionEvent.ACTION_UP:
                float currentX = event.getX();

                if (!PDASettings.is_ShowPickupOnly()) {
                    if (downXValue < currentX) {
                        flippedToPrevious();
                    }

                    if (downXValue > currentX) {
                        flippedToNext();
                    }
                } else {
                    if (currentJobStatus != JobStatus.Assigned && currentJobStatus != JobStatus.At_Pick_Up) {
                        if (downXValue < currentX) {
                            flippedToPrevious();
                        }

                        if (downXValue > currentX) {
                            flippedToNext();
                        }
                    }
                }

                break;
        }

        return true;
    }

    /**
     * Wraps _currentAddress from the last page to 0, as the flipper wraps its own pages; with 2
     * drop-offs the order is 0, 1, 2, 0.
     */
    private void flippedToNext() {
        destinationFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.view_transition_in_left));
        destinationFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.view_transition_out_left));
        destinationFlipper.showNext();
        _currentAddress++;

        if (_currentAddress >= totalDestinations + 1) {
            _currentAddress = 0;
        }
    }

    /**
     * Wraps from 0 back to totalDestinations, matching the flipper's wrap to its last page.
     */
    private void flippedToPrevious() {
        destinationFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.view_transition_in_right));
        destinationFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.view_transition_out_right));
        destinationFlipper.showPrevious();
        _currentAddress--;

        if (_currentAddress < 0) {
            _currentAddress = totalDestinations;
        }
    }

    /**
     * Rebuilds the pages on the UI thread, only when forced or when the flipper is empty. Each
     * page shows the caption, the address and the post code in upper case, as set by
     * setFlipperDetails.
     */
    private synchronized void updateFlipper(final boolean forceUpdate) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (destinationFlipper == null) {
                    return;
                }

                try {
                    if (!forceUpdate && destinationFlipper.getChildCount() > 0) return;

                    destinationFlipper.removeAllViews();

                    // One page is built per point, starting from the pickup page whichever
                    // destination the job is at, so 2 destinations build 3 pages: the pickup plus
                    // two dropoffs. The counter ends at -1, so another rebuild needs
                    // setJobDetails to reset it first.
                    final int shownAddress = Math.min(_currentAddress, totalDestinations);
                    _currentAddress = 0;
                    setFlipperDetails();
                    while (destinationsCounter >= 0) {
                        Log.w(TAG, "updateFlipper step 1");
                        LinearLayout ll = new LinearLayout(JobsActivity.this);
                        ll.setOrientation(LinearLayout.VERTICAL);

                        String captionText = (txtAddressCaption == null) ? "" : txtAddressCaption;

                        final TextView addressCaption = new TextView(JobsActivity.this);
                        addressCaption.setTextColor(Color.DKGRAY);
                        addressCaption.setTextSize(16);
                        addressCaption.setText(captionText);
                        addressCaption.setGravity(Gravity.CENTER);
                        addressCaption.setTypeface(null, Typeface.BOLD);
                        addressCaption.setBackgroundDrawable(getResources().getDrawable(R.drawable.dash_line));

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 5, 0, 5);

                        String addressText = (txtCurrentAddress == null) ? "" : txtCurrentAddress;
                        final TextView address = new TextView(JobsActivity.this);
                        address.setTextColor(Color.parseColor("#FF8000"));
                        address.setTextSize(25);
                        address.setText(addressText);
                        address.setTypeface(null, Typeface.BOLD_ITALIC);
                        address.setLayoutParams(params);

                        String postCodeText = "";
                        if (txtPostCode != null) {
                            postCodeText = txtPostCode.toUpperCase(Locale.getDefault());
                        }
                        final TextView postCode = new TextView(JobsActivity.this);
                        postCode.setTextColor(Color.DKGRAY);
                        postCode.setTextSize(25);
                        postCode.setText(postCodeText);
                        address.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                        postCode.setLayoutParams(params);

                        ll.setBackgroundDrawable(getResources().getDrawable(R.drawable.dash_line));
                        ll.addView(addressCaption);
                        ll.addView(address);
                        ll.addView(postCode);
                        Log.w(TAG, "updateFlipper step 2");
                        destinationFlipper.addView(ll);
                        destinationsCounter--;
                        _currentAddress++;

                        // _currentAddress is capped at totalDestinations, so the last pass still
                        // points at the last drop-off.
                        if (_currentAddress > totalDestinations) {
                            _currentAddress = totalDestinations;
                        }
                        Log.w(TAG, "updateFlipper step 3");
                        setFlipperDetails();
                    }
                    // The job's own page is shown, and _currentAddress matches it again.
                    _currentAddress = shownAddress;
                    destinationFlipper.setDisplayedChild(_currentAddress);
                } catch (NullPointerException npe) {
                    Log.e(TAG, "updateFlipper Null", npe);
                } catch (Throwable e) {
                    Log.e(TAG, "updateFlipper Other", e);
                }
            }
        });
    }

    /**
     * Copies the cached strings for page _currentAddress into the three fields that updateFlipper
     * reads: 0 is Pickup, 1 is Drop off, and 2 to 4 are Drop off n. Above 4 only the caption
     * changes, and a null job finishes the activity.
     */
    @SuppressLint("DefaultLocale")
    private void setFlipperDetails() {
        try {
            if (currentJob != null) {
                if (_currentAddress == 0) {
                    txtAddressCaption = "Pickup";
                    txtCurrentAddress = txtPickup;
                    txtPostCode = txtPickupPostCode;
                } else if (_currentAddress == 1) {
                    txtAddressCaption = "Drop off";
                    txtCurrentAddress = txtDropoff;
                    txtPostCode = txtDropoffPostCode;
                } else {
                    txtAddressCaption = "Drop off " + String.valueOf(_currentAddress);

                    if (_currentAddress == 1) {
                        txtCurrentAddress = txtDropoff;
                        txtPostCode = txtDropoffPostCode;
                    } else if (_currentAddress == 2) {
                        txtCurrentAddress = txtDropoff2;
                        txtPostCode = txtDropoff2PostCode;
                    } else if (_currentAddress == 3) {
                        txtCurrentAddress = txtDropoff3;
                        txtPostCode = txtDropoff3PostCode;
                    } else if (_currentAddress == 4) {
                        txtCurrentAddress = txtDropoff4;
                        txtPostCode = txtDropoff4PostCode;
                    }
                }
            } else {
                this.finish();
            }
        } catch (Exception e) {
            Log.e(TAG, "setFlipperDetails", e);
        }
    }
}
