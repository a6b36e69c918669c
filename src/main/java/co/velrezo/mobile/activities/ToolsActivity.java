/*
 * Shows the tools dashboard for a logged-in driver. It binds to NetworkService through the nested
 * State callback, and once the service connects it enables feature buttons from PDASettings, wires
 * their clicks to other screens and starts a handler loop that asks the service for the driver's
 * queue position. Socket replies come back through State.Callback, which sends queue-position and
 * position replies to the footer, status replies to a menu refresh and log-off replies to the
 * logout flow. Driver availability lives in ClientData and is changed on worker threads that call
 * the service binder, with UI updates posted back through runOnUiThread. Lifecycle order matters:
 * onStart binds and onStop unbinds, onResume and onPause resume and pause the loop, and onDestroy
 * stops the loop and closes State.
 */
package co.velrezo.mobile.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.AbstractSocketCallback;
import co.velrezo.mobile.CMSApplication;
import co.velrezo.mobile.CMSPreferencesUtil;
import co.velrezo.mobile.R;
import co.velrezo.mobile.SocketOperationMessage;
import co.velrezo.mobile.SocketOperations;
import co.velrezo.mobile.activities.map.MapHelper;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.PDASettings;
import co.velrezo.mobile.locationpoller.LocationPollerHelper;
import co.velrezo.mobile.services.NetworkService;

import java.util.Calendar;

/**
 * The Class ToolsActivity.
 */
public class ToolsActivity extends AppCompatActivity {

    /**
     * Log Tag.
     */
    private static final String TAG = "ToolsActivity";
    /**
     * Indicates whether this Activity bind to the Service or not.
     */
    boolean isBinded = false;
    /**
     * Footer view for the call number and zone; updateFooter looks it up again on every refresh
     * and stores it here.
     */
    TextView tvFooterBarDriverAndCallNo;
    /**
     * Serves both as the socket callback and as the ServiceConnection handed to doBind; it is null
     * after onDestroy, and the worker threads test for that.
     */
    private State state;


    /*
     *
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    protected void onCreate(Bundle savedInstanceState) {

        // Is there is no previous session available? Go for Login. finish here.
        if (checkLogin()) {
            // finish() only marks the activity to close, so the rest of onCreate still runs while
            // the login screen opens.
            this.finish();
        }

        // Window features must be requested before content is added, which is why both requests
        // come ahead of setContentView.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // Call super constructor.
        super.onCreate(savedInstanceState);

        /* Set content view xml */
        this.setContentView(R.layout.tools_dashboard_activity);

		/* Initialise and set theme and styles for Action Bar. */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // getSupportActionBar() in the lines below is non-null only because the toolbar is
        // installed as the action bar here.
        setSupportActionBar(toolbar);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gradent_actionbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_logo));
        // The spinner starts hidden; sendDriverStatus shows it while a status request is in flight
        // and hides it when the request ends.
        setSupportProgressBarIndeterminateVisibility(false);

        // Register necessary socket callback to get service instance.
        if (null == state) {

            // DriverQueuePosition is the operation State is built with; the other operations it
            // handles are added in registerSocketOperationsCallback.
            state = new State(SocketOperations.DriverQueuePosition, this);
        }

        // register Socket Operation callbacks for this Activity.
        registerSocketOperationsCallback();
    }

    /**
     * Register Socket operations callbacks and events listener.
     */
    private void registerSocketOperationsCallback() {

        // Adds the operations that State.Callback handles besides DriverQueuePosition: driver
        // status changes, position sends and log-off replies.
        state.addSocketOperation(SocketOperations.UpdateDriverStatus);
        state.addSocketOperation(SocketOperations.SendPosition);
        state.addSocketOperation(SocketOperations.LogOFFUser);

        CMSPreferencesUtil.getInstance(ToolsActivity.this).getEnableBetaFeatures();
    }

    /**
     * Calls DriverQueuePosition API.
     *
     * @param forceRefresh the force refresh
     */
    private void callDriverQueuePosition(final boolean forceRefresh) {
        // A call that comes after onDestroy has cleared state only logs a warning and sends
        // nothing.
        if (null != state) {
            // Without forceRefresh the request goes out only when ClientData reports that the zone
            // needs updating; registeredUIEventHandlers passes true once, and the periodic task
            // passes false.
            if (ClientData.isZoneUpdateRequired() == true || forceRefresh == true) {
                Log.d(TAG, "updating zone.");
                // Records the current location as the zone info's next location before the request
                // is sent.
                ClientData.getZoneInfo().setNextLocation(ClientData.getLocation());

                // Fire this service call in a worker thread to do not block UI
                // thread.
                Thread thread = new Thread(new Runnable() {

                    // Runs the binder call on a named worker thread so the UI thread is not
                    // blocked while the service works.
                    @Override
                    public void run() {

                        // State is checked again inside the thread because onDestroy may clear it
                        // between thread start and run.
                        if (null != state) {
                            try {
                                // The result comes back later through State.Callback as
                                // DriverQueuePosition, which refreshes the footer; any exception
                                // from the binder call is only logged.
                                state.getServiceBinder().driverQueuePosition(forceRefresh);
                            } catch (Exception e) {
                                Log.e(TAG, "callDriverQueuePosition >> Error :", e);
                            }
                        }
                    }

                    ;
                }, "Tools_callDriverQueuePosition");

                thread.start();
            } else {
                Log.d(TAG, "zone update is not required.");
            }
        } else {

            Log.w(TAG, "callDriverQueuePosition >> State object is null");
        }
    }

    /**
     * Stops updating zone position by removing pending task of updating zone
     * position.
     */
    private void pauseJobQueuePositionUpdateTask() {
        // removeCallbacks drops every pending post of the task but keeps mHandler, so a later
        // resume can post again. Before the service connects, mHandler is null and this does
        // nothing.
        if (null != mHandler) {
            mHandler.removeCallbacks(mUpdateLocationTask);
        }
    }

    /**
     * Re-starts updating zone position at a certain regular interval by calling
     * respective API.
     *
     * @param interval the interval
     */
    private void resumeJobQueuePositionUpdateTask(int interval) {
        // Posts a single run after interval milliseconds; the task then reposts itself every 15 s.
        // While mHandler is null, as before the first connection or after a stop, nothing is
        // scheduled.
        if (null != mHandler) {
            mHandler.postDelayed(mUpdateLocationTask, interval);
        }
    }

    /**
     * Handler instance.
     */
    private Handler mHandler = null;

    /**
     * Timer task to update Zone position in ToolsActivity.This is initiated
     * periodically.
     */
    private Runnable mUpdateLocationTask = new Runnable() {

        // Each run asks for the queue position (sent only if the zone needs updating) and then
        // reposts itself, so the loop continues until removeCallbacks or
        // stopJobQueuePositionUpdateTask cancels it.
        public void run() {
            try {
                callDriverQueuePosition(false);

                long now = SystemClock.uptimeMillis();
                // The interval is 10 * 1500 = 15000 ms. It is based on uptimeMillis because
                // postAtTime measures its time argument on that clock.
                long next = now + (10 * 1500);

                // display next zone update refresh time
                int seconds = (int) ((next - now) / 1000), minutes = seconds / 60;
                // Worked example: (next - now) is 15000, so seconds is 15 and minutes is 15 / 60 =
                // 0; then 15 % 60 = 15, and the log reads "0 mins and 15 secs".
                seconds = seconds % 60;
                Log.w(TAG, String.format("Next Zone Update check runs after %d mins and %d secs.", minutes, seconds));
                // If callDriverQueuePosition throws, the catch skips this repost and the loop ends
                // until a resume or start schedules it again.
                mHandler.postAtTime(mUpdateLocationTask, next);
            } catch (Exception error) {
                Log.e(TAG, error.toString());
            }
        }
    };

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Updates UI contents in main dash-board of Tool activity.
     */
    private void updateFooter() {
        // Only this log line runs on the caller's thread; all view work is posted to the UI thread
        // below.
        Log.d(TAG, String.format("on updateFooter, Zone is %s", ClientData.getZoneInfo().toString()));

        runOnUiThread(new Runnable() {
            public void run() {

                try {
                    tvFooterBarDriverAndCallNo = (TextView) ToolsActivity.this.findViewById(R.id.tvFooterBarZone);

                    // set "On Job" or zone info based on avalibility of ongoing job count..
                    if (ClientData.getCurrentJobsCount() > 0) {

                        // Any ongoing job replaces the zone display, whatever the zone is.
                        tvFooterBarDriverAndCallNo.setText("On Job");
                    } else {

                        // Prepare string to set.
                        String info = String.format("<font color='red'>(%s)</font> <font color='black'>%s</font>",
                                ClientData.getCallNo(), ClientData.getZoneInfo().toString());

                        // Set formatted text to UI
                        tvFooterBarDriverAndCallNo.setText(Html.fromHtml(info), TextView.BufferType.SPANNABLE);
                    }

                    // If Zone is unknown then try after 5 sec to check for zone
                    // status again.
                    if (ClientData.getZoneInfo().toString().equals("Unknown")) {

                        // An "Unknown" zone shortens the wait. Pausing first removes any pending
                        // tick, so only the 5000 ms retry stays queued instead of two chains.
                        Log.w(TAG, "Zone is Unknown, Check again after 5 sec.");
                        pauseJobQueuePositionUpdateTask();
                        resumeJobQueuePositionUpdateTask(5 * 1000);
                    }

                    // Requests a redraw of the footer after the new text is set.
                    tvFooterBarDriverAndCallNo.invalidate();
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (state != null) {
            // Reverses the setActive(false) from onPause before the footer is refreshed and the
            // loop is resumed after 1000 ms.
            state.setActive(true);
        }

        // update the content of footer
        updateFooter();

        // resume timer task to update zone info periodically
        resumeJobQueuePositionUpdateTask(1000);
    }

    /**
     * start Job queue position update task.
     */
    private void startJobQueuePositionUpdateTask() {

        // stop task if already started.
        if (null != mHandler) {
            // Clearing the old handler keeps only one chain of the task alive when the service
            // reconnects and this method runs again.
            stopJobQueuePositionUpdateTask();
        }

        // Get new Handler.
        mHandler = new Handler();

        // schedule next zone info update call
        mHandler.postDelayed(mUpdateLocationTask, 15 * 1000);
    }

    /**
     * stop Job queue position update task.
     */
    private void stopJobQueuePositionUpdateTask() {

        // remove callbacks from previous handler.
        if (null != mHandler) {
            // Removing the pending task before dropping the handler stops the loop. Once mHandler
            // is null, pause and resume do nothing until startJobQueuePositionUpdateTask creates a
            // new handler.
            mHandler.removeCallbacks(mUpdateLocationTask);
            mHandler = null;
        }
    }

    /**
     * Method to bind to a service that runs in background even after change in
     * Activity.
     *
     * @param mCallback Callback
     */
    void doBind(ServiceConnection mCallback) {
        // The explicit component targets NetworkService, and BIND_AUTO_CREATE creates it if it is
        // not running. The result is kept so that doUnbind only unbinds a bind that succeeded.
        isBinded = bindService(new Intent("ToolsActivity", Uri.EMPTY, this, NetworkService.class), mCallback,
                BIND_AUTO_CREATE);
        Log.v(TAG, "Service bind result = " + isBinded);
    }

    /**
     * Method to unbind from a service that runs in background even after change
     * in Activity.
     *
     * @param mCallback Callback to unbind from call backs.
     */
    void doUnbind(ServiceConnection mCallback) {
        // Unbinding a connection that bindService refused makes Android throw
        // IllegalArgumentException, so this is skipped unless the bind succeeded.
        if (isBinded) {
            // The socket callback is removed before the connection is released.
            state.unregisterCallback();
            unbindService(mCallback);
            isBinded = false;

            Log.v(TAG, "Service unbind result = " + isBinded);
        }
    }

    /**
     * Invoked when user have not logged-in yet.
     *
     * @return True- User is not logged in. , false- User is logged in.
     */
    private boolean checkLogin() {
        // Starts the login screen and returns true when no session exists; onCreate then finishes
        // this activity.
        if (!ClientData.getIsLogin()) {
            Intent myIntent = new Intent(this, CMSLoginActivity.class);
            startActivity(myIntent);
            return true;
        }
        return false;
    }

    /**
     * Event handler to handle events.
     */
    protected void registeredUIEventHandlers() {

        // Each button's enabled state follows one PDASettings flag. This method runs on every
        // service connection, so changed settings take effect at the next bind.
        Button btnMap = (Button) findViewById(R.id.btnViewMaps);
        if (PDASettings.is_TomTomEnabled())
            btnMap.setEnabled(true);
        else
            btnMap.setEnabled(false);

        Button btnViewJobHistory = (Button) findViewById(R.id.btnJobHistory);
        if (PDASettings.is_ViewJobsHistory() == true)
            btnViewJobHistory.setEnabled(true);
        else
            btnViewJobHistory.setEnabled(false);

        Button btnViewDriversList = (Button) findViewById(R.id.btnDriversList);
        if (PDASettings.is_ViewDriversList() == true)
            btnViewDriversList.setEnabled(true);
        else
            btnViewDriversList.setEnabled(false);

        Button btnViewJobsAndDrivers = (Button) findViewById(R.id.btnJobsAndDrivers);
        if (PDASettings.is_ViewJobsAndDrivers() == true)
            btnViewJobsAndDrivers.setEnabled(true);
        else
            btnViewJobsAndDrivers.setEnabled(false);

        Button btnAddPlace = (Button) findViewById(R.id.btnAddPlace);
        if (PDASettings.is_SuggestPlaceAllowed())
            btnAddPlace.setEnabled(true);
        else
            btnAddPlace.setEnabled(false);

        Button btnHackney = (Button) findViewById(R.id.btnHackney);
        if (PDASettings.is_HackneyJobs())
            btnHackney.setEnabled(true);
        else
            btnHackney.setEnabled(false);

        // ///////////////////////////////Button Click
        // events////////////////////////////////////

        btnMap.setOnClickListener(new View.OnClickListener() {

            // Opens the map screen for this activity's class name.
            @Override
            public void onClick(View v) {
                try {

                    // When showMap returns false, a not-implemented toast is shown instead; an
                    // exception is only logged.
                    if (!MapHelper.showMap(ToolsActivity.this, ToolsActivity.this.getClass().getName()))

                        Toast.makeText(ToolsActivity.this, ToolsActivity.this.getText(R.string.not_implemented),
                                Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        });

        btnViewJobHistory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(ToolsActivity.this, EarningsActivity.class);
                startActivity(myIntent);

            }
        });

        // This second history button uses the same is_ViewJobsHistory flag as btnJobHistory, but
        // it opens JobHistoryActivity instead of EarningsActivity.
        Button btnHistoryJobs = (Button) findViewById(R.id.btnHistoryJobs);
        btnHistoryJobs.setEnabled(PDASettings.is_ViewJobsHistory());
        btnHistoryJobs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(ToolsActivity.this, JobHistoryActivity.class));
            }
        });

        btnViewDriversList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(ToolsActivity.this, DriversListActivity.class);
                startActivity(myIntent);

            }
        });

        btnViewJobsAndDrivers.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(ToolsActivity.this, JobsAndDriversActivity.class);
                startActivity(myIntent);

            }
        });

        btnAddPlace.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {

                    // Dialog 3 is the non-cancelable GPS progress dialog. The GPS check runs in
                    // this same click handler, and the finally block dismisses the dialog on every
                    // path, including exceptions.
                    showDialog(3);

                    if (LocationPollerHelper.checkForGPS(ToolsActivity.this, true)) {

                        // Adding a place is allowed only once the current time has reached
                        // ClientData.getAddNewPlaceTime(); compareTo returns 0 or more when now is
                        // equal to or after that time.
                        if (Calendar.getInstance().compareTo(ClientData.getAddNewPlaceTime()) >= 0) {
                            Intent intent = new Intent(ToolsActivity.this, AddNewPlaceActivity.class);
                            startActivity(intent);

                        } else {
                            Toast.makeText(ToolsActivity.this, "You can't add new Place now!", Toast.LENGTH_LONG)
                                    .show();
                        }

                    } else {
                        Toast.makeText(ToolsActivity.this, "Please Enable GPS!", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception er) {
                    Log.e(TAG, er.getMessage());
                } finally {
                    try {
                        // dismissDialog throws IllegalArgumentException for a dialog that was
                        // never shown with showDialog, so that case is ignored here.
                        dismissDialog(3);
                    } catch (IllegalArgumentException ex) {
                        // Do nothing. This exception occurs when popup manager
                        // did not care about
                        // this dialog earlier. This may have been dismissed
                        // earlier.
                    }
                }

            }
        });

        // After the Hackney listener is set, one forced queue-position request is sent and the 15
        // s update loop starts.
        btnHackney.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(ToolsActivity.this, HackneyActivity.class);
                startActivity(myIntent);

            }
        });
        // //////////////////////////////end
        // Events///////////////////////////////////////////
        // //////////////////////////////start update zone
        // info/////////////////////////////////////////

        // force refresh
        callDriverQueuePosition(true);

        // start zone info update task.
        startJobQueuePositionUpdateTask();

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create options in menu
        MenuInflater inflater = getMenuInflater();
        // Returning true shows the menu. Item visibility and the availability icon are set later
        // in onPrepareOptionsMenu.
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Invokes a method that sends driver status depending upon status parameter
     * (OCB or AVA).
     *
     * @param status OCB- On Break, AVA- Available.
     */
    private void sendDriverStatus(final String status) {
        // The spinner and the menu refresh give immediate feedback before the worker thread
        // starts.
        setSupportProgressBarIndeterminateVisibility(true);
        supportInvalidateOptionsMenu();

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                // A true result flips the stored availability instead of setting it from status,
                // so callers only send the status opposite to the current flag. The && keeps a
                // null state from reaching getServiceBinder.
                if (state != null && state.getServiceBinder().DriverStatus(status)) {
                    ClientData.setIsDriverAvailable(!ClientData.getIsDriverAvailable());
                }
                // The spinner is hidden and the menu redrawn on the UI thread whether the call
                // succeeded or not.
                runOnUiThread(new Runnable() {
                    public void run() {
                        setSupportProgressBarIndeterminateVisibility(false);

                        supportInvalidateOptionsMenu();
                    }
                });

            }
        }, "Tools_sendDriverStatus");

        thread.start();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Exit and log-off items are hidden each time the menu is prepared on this screen.
        MenuItem itemExitMain = menu.findItem(R.id.itemExitMain);
        MenuItem itemLogoff = menu.findItem(R.id.itemLogoff);
        itemExitMain.setVisible(false);
        itemLogoff.setVisible(false);

        // Get driver status & update icon in Action bar.
        MenuItem itemAvailable = menu.findItem(R.id.itemAvailable);
        // The icon and title follow ClientData's flag, so invalidating the menu after a status
        // change is what updates them.
        if (ClientData.getIsDriverAvailable() == true) {
            itemAvailable.setIcon(this.getResources().getDrawable(R.drawable.ic_actionbar_available));
            itemAvailable.setTitle(R.string.Available);
        } else {
            itemAvailable.setIcon(this.getResources().getDrawable(R.drawable.ic_actionbar_onbreak));
            itemAvailable.setTitle(R.string.On_Break);
        }

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemSettings1:
                Intent myIntent = new Intent(this, CMSSettingsActivity.class);
                startActivity(myIntent);
                break;

            case R.id.itemAbout:
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;

            case R.id.itemMessenger:
                Intent start1 = new Intent(this, MessengerActivity.class);
                startActivity(start1);
                break;

            // Selecting these two items does nothing beyond returning true.
            case R.id.itemAvailable:
            case R.id.itemOnBreak:
                break;

            case R.id.itemAvailableDriver:
                // AVA is sent only while the driver is on break, so choosing the state already in
                // effect sends nothing.
                if (ClientData.getIsDriverAvailable() == false) {
                    sendDriverStatus("AVA");

                }
                break;
            case R.id.itemOnBreakDriver:
                // OCB is sent only while the driver is available.
                if (ClientData.getIsDriverAvailable() == true) {
                    sendDriverStatus("OCB");
                }
                break;

            case R.id.itemLogoff:
                Log.v(TAG, "Sign-out");
                Logout();
                break;

            // Exit starts the logout thread, then stops NetworkService and finishes this activity
            // without waiting for that thread.
            case R.id.itemExitMain:
                Log.d(TAG, "Sign-out");
                Logout();

                Log.d(TAG, "Exit");

                Intent intService = new Intent(this, NetworkService.class);
                stopService(intService);
                this.finish();

                break;
            default:
                // Unknown items still return true after the toast, so the selection counts as
                // handled.
                Toast.makeText(this, this.getText(R.string.not_implemented), Toast.LENGTH_SHORT).show();
        }

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {

        AlertDialog.Builder builderInDialog = null;
        AlertDialog dialogInDialog = null;
        switch (id) {
            // Id 0 is the non-cancelable logout progress dialog shown by Logout and dismissed in
            // onLogoutComplete.
            case 0:
                ProgressDialog progressLogout = new ProgressDialog(this);
                progressLogout.setMessage(this.getString(R.string.attempting_to_logout));
                progressLogout.setIndeterminate(true);
                progressLogout.setCancelable(false);
                return progressLogout;

            // Id 1 is an info dialog whose only button closes it and does nothing else.
            case 1:
                builderInDialog = new AlertDialog.Builder(this);
                builderInDialog.setIcon(R.drawable.ic_dialog_info);
                builderInDialog.setTitle(R.string.status);
                builderInDialog.setMessage(R.string.status);
                builderInDialog.setPositiveButton(this.getString(R.string.Yes),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                dialogInDialog = builderInDialog.create();

                return dialogInDialog;

            // Id 2 asks for confirmation before changing status; No closes the dialog without
            // changes.
            case 2:
                builderInDialog = new AlertDialog.Builder(this);
                builderInDialog.setIcon(R.drawable.ic_dialog_info);
                builderInDialog.setTitle(R.string.Status_Change);
                builderInDialog.setMessage(R.string.Status_Change_Message);
                builderInDialog.setPositiveButton(this.getString(R.string.Yes),
                        new DialogInterface.OnClickListener() {

                            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Flips the stored flag first and then sends the status that
                                // matches the new value: an available driver sends OCB, and an
                                // on-break driver sends AVA.
                                ClientData.setIsDriverAvailable(ClientData.getIsDriverAvailable() == true ? false
                                        : true);

                                // invalidateOptionsMenu exists only from API 11, which explains
                                // the version check and the TargetApi annotation.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    invalidateOptionsMenu();
                                }

                                if (ClientData.getIsDriverAvailable() == true) {
                                    sendDriverStatus("AVA");
                                } else {
                                    sendDriverStatus("OCB");
                                }

                            }
                        });

                builderInDialog.setNegativeButton(this.getString(R.string.No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialogInDialog = builderInDialog.create();

                return dialogInDialog;

            // Id 3 is the GPS-check progress dialog used by the add-place button.
            case 3:

                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage("Checking GPS status...");
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                return dialog;

            // Any other id produces no dialog.
            default:
                return null;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {

        // stop zone info update task.
        stopJobQueuePositionUpdateTask();

        // close state.
        state.close();
        // The worker threads and callDriverQueuePosition check state for null; the loop is stopped
        // before close so that no tick runs against a closed State.
        state = null;

        // Removes the class name that onPause recorded in CMSApplication.
        CMSApplication.removeCurrentAcitvityName(this.getClass().getName());

        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {

        // pause zone info update task.
        pauseJobQueuePositionUpdateTask();

        // Records this activity's class name in CMSApplication while it is paused.
        CMSApplication.setCurrentAcitvityName(this.getClass().getName());
        if (null != state) {
            // Tells State that the screen is no longer in the foreground; onResume sets this back.
            state.setActive(false);
        }

        super.onPause();
    }


    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.v(CMSLoginActivity.class.getSimpleName(), "onStart");

        // State's onServiceConnected wires the buttons and starts the update loop, so this bind on
        // each onStart repeats that setup when the connection is made.
        doBind(state);

        // check that current jobs available or not??
        try {
            // When jobs are already in progress, the dashboard opens JobsActivity straight away;
            // an error here is only logged.
            if (ClientData.getCurrentJobsCount() > 0) {

                Intent intent = new Intent(this, JobsActivity.class);
                startActivity(intent);
            }
        } catch (Exception error) {
            Log.e(TAG, error.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(TAG, "onStop");
        // Pairs with the bind in onStart; the callback is unregistered first inside doUnbind.
        doUnbind(state);
    }

    /**
     * Method to logout user from his account.
     */
    private void Logout() {
        // Dialog 0 stays visible until onLogoutComplete dismisses it.
        showDialog(0);

        Thread thread = new Thread(new Runnable() {
            public void run() {

                // When Logout returns true, completion is left to the LogOFFUser callback, which
                // also calls onLogoutComplete. When state is null or Logout returns false, the
                // thread waits 2000 ms and completes locally; the null test short-circuits before
                // getServiceBinder.
                if (((null == state) || (!state.getServiceBinder().Logout()))) {

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage());
                    }

                    onLogoutComplete();

                }
            }
        }, "Tools_Logout");
        thread.start();

    }

    /**
     * This method is invoked once user have been succesfully logged out from
     * UI.
     */
    private void onLogoutComplete() {
        // Can be reached from the logout thread or from State.Callback, so all its UI work is
        // posted to the main thread.
        runOnUiThread(new Runnable() {
            public void run() {

                try {
                    // do not display logout message on screen when back key
                    // pressed or activity not visible..
                    if (ToolsActivity.this.isFinishing() == false) {
                        // The isFinishing guard keeps a second completion from opening login
                        // again, for example after Exit has already finished the activity.
                        Log.d(TAG, "onLogoutComplete Called : logging out");
                        try {
                            // Fails with IllegalArgumentException if dialog 0 was never shown
                            // through showDialog; that case is ignored.
                            dismissDialog(0);
                        } catch (IllegalArgumentException ex) {
                            // Do nothing. This exception occurs when popup
                            // manager did not care about
                            // this dialog earlier. This may have been dismissed
                            // earlier.
                        }
                        Toast.makeText(ToolsActivity.this, ToolsActivity.this.getString(R.string.Logout_Successfully),
                                Toast.LENGTH_SHORT).show();
                        Intent myIntent = new Intent(ToolsActivity.this, CMSLoginActivity.class);
                        startActivity(myIntent);
                        // The login screen is started before this dashboard is finished, so the
                        // user lands on login.
                        ToolsActivity.this.finish();
                    } else {
                        Log.d(TAG, "onLogoutComplete called: already logged out");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onLogoutComplete() >> Error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Called as a callback when Driver status changes.
     */
    private void onUpdateDriverStatus() {
        // Runs for the UpdateDriverStatus callback and does not change the stored flag; it only
        // shows a toast and redraws the menu, which reads the flag in onPrepareOptionsMenu.
        runOnUiThread(new Runnable() {

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void run() {
                try {
                    if (ClientData.getIsDriverAvailable() == true) {
                        Log.d(TAG, "onUpdateDriverStatus Called : Driver Avaliable!");
                    } else {
                        Log.d(TAG, "onUpdateDriverStatus called: Driver On Break!");
                    }
                    Toast.makeText(ToolsActivity.this, ToolsActivity.this.getString(R.string.Status_Change),
                            Toast.LENGTH_SHORT).show();
                    // Works in Android 3.0+ devices only.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        invalidateOptionsMenu();
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * The Class State manages attachments with the NetworkService or services
     * that runs in background even if Activity is destroyed.
     */
    static class State extends AbstractSocketCallback {

        /**
         * The activity.
         */
        ToolsActivity activity = null;

        /**
         * Instantiates a new state.
         *
         * @param op       the operation
         * @param activity the activity
         */
        public State(SocketOperations op, ToolsActivity activity) {
            // Passes the operation and activity to AbstractSocketCallback and also keeps the
            // activity here so callbacks can reach its private handlers.
            super(op, activity, true);
            this.activity = activity;
        }

        /**
         * Attach.
         *
         * @param a the Activity
         */
        void attach(ToolsActivity a) {
            // Points all later callbacks at the given activity instance.
            activity = a;
        }


        /*
         * (non-Javadoc)
         *
         * @see co.velrezo.mobile.AbstractSocketCallback#onServiceDisconnected(android.content.ComponentName)
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            super.onServiceDisconnected(className);
        }

        /*
         * (non-Javadoc)
         *
         * @see co.velrezo.mobile.AbstractSocketCallback#onServiceConnected(android.content.ComponentName,
         * android.os.IBinder)
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            super.onServiceConnected(className, service);
            // The buttons are wired on each connection, not in onCreate, because the forced queue
            // request made there goes through the service binder.
            activity.registeredUIEventHandlers();
        }

        /*
         * (non-Javadoc)
         *
         * @see co.velrezo.mobile.AbstractSocketCallback#Callback(co.velrezo.mobile.SocketOperationMessage,
         * co.velrezo.mobile.SocketOperations)
         */
        @Override
        public void Callback(final SocketOperationMessage soMessage, final SocketOperations operation) {

            // Sends each reply to one activity handler; every handler posts its view work to the
            // UI thread itself.
            switch (operation) {

                case LogOFFUser:
                    activity.onLogoutComplete();
                    break;

                case UpdateDriverStatus:
                    activity.onUpdateDriverStatus();
                    break;

                case DriverQueuePosition:
                case SendPosition:
                    // Both queue-position and position replies only refresh the footer from
                    // ClientData.
                    activity.updateFooter();

                    break;

                default:
                    // Operations without a case are only logged.
                    Log.d(TAG, "Not implemented Socket Operation : " + operation);

            }
        }
    }
}
