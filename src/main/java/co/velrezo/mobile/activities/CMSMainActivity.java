/*
 * Runs the driver dashboard. On each start it sends the driver to login, vehicle selection or an
 * open job screen; otherwise it binds to NetworkService through State, a socket callback that
 * passes service results back to this activity. Once the service connects, the dashboard wires its
 * buttons, requests the queue position, starts a 15-second refresh on a main-thread Handler and
 * decides whether to check for an app update. Service calls run on short-lived named threads, and
 * results return through State.Callback and runOnUiThread. Driver, zone and settings data live in
 * the static ClientData and PDASettings stores, which logout resets before returning to login or
 * exiting.
 */
package co.velrezo.mobile.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.velrezo.cms_common.NotificationHelper;
import co.velrezo.cms_common.logcat.Log;
import co.velrezo.cms_common.util.DateUtil;
import co.velrezo.cms_common.util.UIHelper;
import co.velrezo.mobile.AbstractSocketCallback;
import co.velrezo.mobile.CMSApplication;
import co.velrezo.mobile.CMSPreferencesUtil;
import co.velrezo.mobile.CMSUpdaterHelper;
import co.velrezo.mobile.R;
import co.velrezo.mobile.SocketOperationMessage;
import co.velrezo.mobile.SocketOperations;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.PDASettings;
import co.velrezo.mobile.locationpoller.LocationPollerHelper;
import co.velrezo.mobile.navigation.NavigationHelper;
import co.velrezo.mobile.services.NetworkService;
import co.dorvalin.cmsmobile.navigation.NavigationRoute;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CMSMainActivity extends AppCompatActivity {
	/**
	 * One request code serves both the fine and the background location requests, so
	 * onRequestPermissionsResult handles the whole chain in one branch.
	 */
	final private int REQUEST_LOCATION = 1;
	/**
	 * Bridges the bound service and the activity: it is passed to bindService as the
	 * ServiceConnection, and its Callback turns each registered socket operation result into a
	 * call on the activity it holds.
	 */
	static class State extends AbstractSocketCallback {

		CMSMainActivity activity = null;

		public State(SocketOperations op, CMSMainActivity pm) {
			super(op, pm, true);
			activity = pm;

		}

		void attach(CMSMainActivity p) {
			activity = p;
		}

		@Override
		public void Callback(SocketOperationMessage message, SocketOperations socketOp) {
			switch (socketOp) {
				case UpdateDriverStatus:
					activity.onUpdateDriverStatus();
					break;
				case LogOFFUser:
					activity.onLogoutComplete();
					break;

				case SendPosition:
				case DriverQueuePosition:
					activity.updateFooter(true);
					break;
				case ForceLogout:

					break;
				case PDAUpdateInformation:
					activity.onPDAUpdateInformationComplete(message);
					break;

				default:
					Log.d("CMSMainActivity", "Not implemented Socket Operation : " + socketOp);
					break;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			super.onServiceDisconnected(name);
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			super.onServiceConnected(className, service);
			activity.registeredUIEventHandlers();
		}
	}

	private static final String TAG = "CMSMainActivity";
	private State state;
	/**
	 * Static, so it lasts across activity instances in the same process. The first connection in a
	 * process passes true to isNewVersionCompatible and later ones pass false.
	 */
	private static boolean newVersionCompatibilityChecked = false;
	/**
	 * True only when bindService returned true. doUnbind checks it so that a start that never
	 * bound, such as the vehicle or job routes, does not call unbindService; that call throws for
	 * a connection that was never registered.
	 */
	boolean isBinded = false;
	protected boolean _active = true;
	protected int _splashTime = 5000;
	private boolean _exit = false;
    TextView tvFooterBarDriverAndCallNo;
	// Set from the service's logout result; when true, onStop completes the logout.
	volatile boolean isLogout = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate.");
		// Window features must be requested before any content is added, so these calls come
		// before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_dashboard);
		setWindows();

		Toolbar toolbar =(Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setBackgroundDrawable( getResources().getDrawable(R.drawable.bg_gradent_actionbar));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon( getResources().getDrawable(R.drawable.ic_logo));
		setSupportProgressBarIndeterminateVisibility(false);
		// The constructor is given DriverQueuePosition and registerSocketOperationsCallback adds
		// five more operations, which covers every case that Callback switches on.
		state = new State(SocketOperations.DriverQueuePosition, this);
		registerSocketOperationsCallback();
        tvFooterBarDriverAndCallNo = (TextView) findViewById(R.id.tvFooterBarZone);
	}

	private void registerSocketOperationsCallback() {

		state.addSocketOperation(SocketOperations.UpdateDriverStatus);
		state.addSocketOperation(SocketOperations.ForceLogout);
		state.addSocketOperation(SocketOperations.PDAUpdateInformation);
		state.addSocketOperation(SocketOperations.SendPosition);
		state.addSocketOperation(SocketOperations.LogOFFUser);
        CMSPreferencesUtil.getInstance(this).getEnableBetaFeatures();
	}

	private void setWindows() {
		// Wake and unlock the screen and keep it on while the dashboard is shown
		int flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
		        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// Passing the same value as flags and mask sets all four bits and leaves other window
		// flags unchanged.
		getWindow().setFlags(flags, flags);
	}
	/**
	 * A null mHandler means the periodic refresh is stopped. The Handler is created on the UI
	 * thread, so the task runs on the main looper, and objLock guards start and stop.
	 */
	private Handler mHandler  = null;
	private Object objLock = new Object();

	// Periodically refreshes the driver's queue position (zone)
	private Runnable mUpdateLocationTask = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "In mUpdateLocationTask for Zone Update");
			try {
				callDriverQueuePosition(false);
				long nextRun = SystemClock.uptimeMillis() + (15 * 1000);
				mHandler.postAtTime(mUpdateLocationTask, nextRun);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	};

	/**
	 * Any existing handler is stopped first, so only one chain of posts exists. The first run
	 * waits 15 seconds because registeredUIEventHandlers has just forced a refresh.
	 */
	private void startJobQueuePositionUpdateTask() {
		synchronized (objLock) {
			if(mHandler != null) {
				stopJobQueuePositionUpdateTask();
			}
			mHandler = new Handler();
			mHandler.postDelayed(mUpdateLocationTask, (15 * 1000));
		}
	}

	/**
	 * Setting mHandler to null, unlike pausing, makes resumeJobQueuePositionUpdateTask do nothing,
	 * so onResume cannot restart a refresh that logout or onDestroy stopped.
	 */
	private synchronized void stopJobQueuePositionUpdateTask() {
		synchronized (objLock) {
			if(mHandler != null){
				mHandler.removeCallbacks(mUpdateLocationTask);
				mHandler = null;
			}
		}
	}

	/**
	 * Removes the pending post but keeps the handler, so a later resume can post again. onPause
	 * and the Unknown-zone retry use it to avoid running two chains.
	 */
	private void pauseJobQueuePositionUpdateTask() {

		if(mHandler != null){
			mHandler.removeCallbacks(mUpdateLocationTask);
		}
	}

	/**
	 * Posts again only if the refresh was started. Before the service connects, mHandler is null,
	 * so the 1-second resume from onResume does nothing until registeredUIEventHandlers starts it.
	 */
	private void resumeJobQueuePositionUpdateTask(int timeout) {
		if(mHandler != null)
			mHandler.postDelayed(mUpdateLocationTask, timeout);
	}

	/**
	 * Sets the footer text on the UI thread. With any current job it shows "On Job"; otherwise it
	 * shows HTML with the call number in red brackets followed by the zone in black, so call
	 * number 7 in zone Centre gives "(7) Centre".
	 */
	private void updateFooter(final boolean checkOnce) {
		Log.d(TAG, String.format("on updateFooter, Zone is %s", ClientData.getZoneInfo().toString())) ;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

                try {
                    if (ClientData.getCurrentJobsCount() > 0) {
                        tvFooterBarDriverAndCallNo.setText("On Job");
                    } else {
                        String footerZone = String.format("<font color='red'>(%s)</font> <font color='black'>%s</font>",
                                ClientData.getCallNo(), ClientData.getZoneInfo().toString());

                        Log.e("Log",footerZone);
                        tvFooterBarDriverAndCallNo.setText(Html.fromHtml(footerZone), TextView.BufferType.SPANNABLE);
                    }
                    tvFooterBarDriverAndCallNo.invalidate();
                    if(checkOnce){
                        // A zone reading "Unknown" replaces the pending 15-second post with one 5
                        // seconds away. Pausing first keeps the reposted task from running
                        // alongside the old one.
                        if(ClientData.getZoneInfo().toString().equals("Unknown")) {
                            Log.i(TAG, "Zone is Unknown, Check again after 5 sec.");
                            pauseJobQueuePositionUpdateTask();
                            resumeJobQueuePositionUpdateTask(5000);
                        }
                    }

                }catch (Exception ex){
                    Log.e(TAG,"updateFooter >> " +  ex.getMessage());
                }
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy.");
		// The State is closed and set to null before the refresh stops. Background threads test
		// state for null before each service call, so runs that start after this skip the service.
		state.close();
		state = null;
		stopJobQueuePositionUpdateTask();
		CMSApplication.removeCurrentAcitvityName(this.getClass().getName());
		super.onDestroy();
	}

	/**
	 * Fine location comes first; once it is granted on API levels above P, background location is
	 * requested separately under the same code, which calls back in here. If the background
	 * request is denied, control goes to the else branch; fine location is already granted there,
	 * so the chain stops. A denied fine request is asked again.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == REQUEST_LOCATION) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if(Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
					if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION},REQUEST_LOCATION);
					}
				}

			}
			else{
				if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_LOCATION);
				}
			}
		}
	}
	/**
	 * Runs on every onStart and uses the same order: fine location first, then background location
	 * on API levels above P once fine location is held.
	 */
	private void requestLocationPermission() {
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_LOCATION);
		}
		else {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
				if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION},REQUEST_LOCATION);
				}
			}
		}
	}
	@Override
	protected void onStart() {
		super.onStart();

		requestLocationPermission();
		Log.v(TAG, "onStart");
		// Only one route is taken per start. Not logged in: login opens and this activity
		// finishes. No vehicle: VehicleActivity opens over the dashboard, which stays. Open jobs:
		// the job screen opens and the dashboard finishes. Only the last branch binds the service.
		if (checkLogin()) {
			finish();
		}

		// Show vehicle registration when no vehicle is assigned to the driver.
		else if (!ClientData.isVehicleAssigned()) {
			Log.d(TAG, "Starting Vehicle Selection Activity");
			Intent vehicleIntent = new Intent(CMSMainActivity.this, VehicleActivity.class);
			vehicleIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			startActivity(vehicleIntent);
		}

		// Resume a job that is still in progress, e.g. after a crash.
		else if (ClientData.getCurrentJobsCount() > 0) {
			try{
                // A job type that contains "hackney" after trimming and lowercasing, such as "
                // Hackney Fare", opens HackneyActivity. Any other type, or a null type, opens
                // JobsActivity.
                if(ClientData.getCurrentJob().get_jobType()!=null && ClientData.getCurrentJob().get_jobType().trim().toLowerCase(Locale.getDefault()).contains("hackney")){
					Log.d(TAG, "Starting Hackney Activity");
					Intent in = new Intent(CMSMainActivity.this, HackneyActivity.class);
					in.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
					startActivity(in);
				}else {
					Log.d(TAG, "Starting Job Activity");
					Intent in = new Intent(CMSMainActivity.this, JobsActivity.class);
					in.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
					startActivity(in);
				}
				finish();
			}catch (Exception ex){
                Log.e(TAG,ex.getMessage());
            }

		} else {
			doBind(state);
			LocationPollerHelper.checkForGPS(this, true);
		}
	}

	@Override
	protected void onPause() {
		// Marking the State inactive and pausing the refresh keep background results and timed
		// refreshes from acting while the dashboard is hidden.
		pauseJobQueuePositionUpdateTask();
		CMSApplication.setCurrentAcitvityName(this.getClass().getName());
		if(state!=null){
			state.setActive(false);
		}
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
		if(state!=null){
			state.setActive(true);
		}
		// Refreshes the footer at once and, if the refresh was started, brings the next queue
		// update to 1 second after returning.
		updateFooter(true);
		resumeJobQueuePositionUpdateTask(1 * 1000);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v(TAG, "onStop");

		// When the service has confirmed the logout (isLogout true), the logout is completed here
		// before unbinding.
		if (isLogout) {
			Log.w(TAG, "onStop >> onLogoutComplete called.");
			onLogoutComplete();
		}

		doUnbind(state);
	}

	/**
	 * Set before showDialog(0). onPrepareDialog copies it into the managed progress dialog each
	 * time it is shown, because onCreateDialog builds that dialog only once. The back-to-office
	 * text makes it cancellable; the logout text does not.
	 */
	String progressDialogMessage = "";
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0: // Processing Dialog
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.attempting_to_logout));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(false);
			break;
		case 1:
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_info).setTitle(R.string.status).setMessage(R.string.status)
			.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {

						}

					}).create();
			break;
		case 2:
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_info).setTitle(R.string.Status_Change).setMessage(R.string.Status_Change_Message).setPositiveButton(getString(R.string.Yes),
			    new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
					    ClientData.setIsDriverAvailable(!ClientData.getIsDriverAvailable());
					    if (ClientData.getIsDriverAvailable()) {
						    sendDriverStatus("AVA");

					    } else {
						    sendDriverStatus("OCB");

					    }
				    }
			    }).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 0:

			((ProgressDialog) dialog).setMessage(progressDialogMessage);
			if (progressDialogMessage.equalsIgnoreCase(getString(R.string.processing))) {
				dialog.setCancelable(true);
			} else {
				dialog.setCancelable(false);
			}

			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	void doBind(ServiceConnection state) {
		// Binds explicitly to NetworkService and creates it if it is not running. When the
		// connection arrives, State.onServiceConnected wires the dashboard.
		isBinded = bindService(new Intent("CMSMainActivity", Uri.EMPTY, this, NetworkService.class), state, Context.BIND_AUTO_CREATE);
		Log.v(TAG, "Service bind result = " + isBinded);
	}

	/**
	 * The State's callback is unregistered before unbinding, and the flag is cleared so a second
	 * stop does not unbind again.
	 */
	void doUnbind(ServiceConnection state) {
		if (isBinded) {
			this.state.unregisterCallback();
			unbindService(state);
			isBinded = false;
			Log.v(TAG, "Service unbind result = " + isBinded);
		}
	}

	/**
	 * Checks if the user has been logged in, if not it will direct them to the
	 * CMSLoginActivity.
	 * 
	 * @return Whether the processing should be stopped
	 */
	private boolean checkLogin() {
		// Starts the login screen but does not finish; onStart finishes the dashboard when this
		// returns true.
		if (!ClientData.getIsLogin()) {
			startActivity(new Intent(this, CMSLoginActivity.class));

			return true;
		}

		return false;
	}

	/**
	 * Runs on every service connection, so listeners are set again and the refresh restarts after
	 * each rebind. The bidding and back-to-office buttons are enabled only when PDASettings allows
	 * them.
	 */
	protected void registeredUIEventHandlers() {

		Button btnTools = (Button) findViewById(R.id.btnTools);
		Button btnMessage = (Button) findViewById(R.id.btnMessenger);
		Button btnBiddingJobs = (Button) findViewById(R.id.btnBiddingJobs);
		if(PDASettings.is_ViewBiddingJobs()){
            btnBiddingJobs.setEnabled(true);
        }else{
            btnBiddingJobs.setEnabled(false);
        }
		Button btnBackToOffice = (Button) findViewById(R.id.btnBackToOffice);
		Button btnSignout = (Button) findViewById(R.id.btnSignout);

        if(PDASettings.is_TomTomEnabled()){
            btnBackToOffice.setEnabled(true);
        }else{
            btnBackToOffice.setEnabled(false);
        }


		btnTools.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(CMSMainActivity.this, ToolsActivity.class));
			}
		});

		btnMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CMSMainActivity.this, MessengerActivity.class));
			}
		});
		btnBiddingJobs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CMSMainActivity.this, BiddingJobsActivity.class));
			}
		});

		btnBackToOffice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backToOffice();

			}
		});

		btnSignout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				(new UIHelper(CMSMainActivity.this)).showMsgDialogOnGuiThread("Are you sure? you want to signout from CMS", "Sign Out", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.v(TAG, "Signout from dashboard.");
						Logout();
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}

				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
			}
		});

		callDriverQueuePosition(true);
		startJobQueuePositionUpdateTask();
		
		// Example: with an interval of 24, a last check DateUtil puts 30 hours back starts a
		// server update request, while 10 hours only runs the local compatibility check, which
		// shows a toast if that check fails.
		int noOfHours = DateUtil.getDifferenceInHours(new Date(), ClientData.getLastUpdateCheck());

		int updateInterval = CMSPreferencesUtil.getInstance(this).getAutoUpdateInterval();
		Log.i(TAG, "Auto Update Interval : " + updateInterval + ", Last update " + noOfHours + " hours ago.");
		if(noOfHours >= updateInterval){
			checkForUpdate();
		}else{
			if(!CMSUpdaterHelper.isNewVersionCompatible(this, !newVersionCompatibilityChecked)){
				Toast.makeText(this, "Application will not work properly if you dont update.", Toast.LENGTH_LONG).show();
			}
		}
		newVersionCompatibilityChecked = true;
	}

	/**
	 * forceRefresh skips the isZoneUpdateRequired test. The zone's next location is set from the
	 * current location before the call. The service call runs on its own thread, and its result
	 * returns through Callback as DriverQueuePosition, which updates the footer.
	 */
	private void callDriverQueuePosition(final boolean forceRefresh) {
		
		if(state!=null){
			if(ClientData.isZoneUpdateRequired() || forceRefresh){
				Log.d(TAG, "updating zone.");
				ClientData.getZoneInfo().setNextLocation(ClientData.getLocation());
				new Thread(new Runnable() {
					public void run() {
						// State is checked again because onDestroy may clear it between starting
						// this thread and running it.
						if(state!=null){
							try {
								state.getServiceBinder().driverQueuePosition(forceRefresh);
							} catch (Exception e) {
								Log.e(TAG, "callDriverQueuePosition >> Error :" +  e.getMessage());
							}
						}
					}
				}, "callDriverQueuePosition").start();
			}
		}else{
			Log.w(TAG, "callDriverQueuePosition >> State object is null");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// The icon and title follow ClientData availability; sendDriverStatus rebuilds the menu
		// after a successful change so they update.
		MenuItem menuItemAvaliability = menu.findItem(R.id.itemAvailable);
		if(ClientData.getIsDriverAvailable()){
			menuItemAvaliability.setIcon( getResources().getDrawable(R.drawable.ic_actionbar_available));
			menuItemAvaliability.setTitle(R.string.Available);
		}else{
			menuItemAvaliability.setIcon( getResources().getDrawable(R.drawable.ic_actionbar_onbreak));
			menuItemAvaliability.setTitle(R.string.On_Break);
	    }
	    return true;
    }
	
	/**
	 * The progress text is set to the processing string so the dialog can be cancelled. The route
	 * is built from the company address, postcode and coordinates with the label Office. Errors
	 * show the route's own message, or error_route when that is empty. The finally block dismisses
	 * the dialog on the UI thread and ignores IllegalArgumentException, which dismissDialog throws
	 * when no dialog 0 was shown.
	 */
	private void backToOffice(){
		Log.d(TAG, "Show Route to Office");
		progressDialogMessage = getString(R.string.processing);
		showDialog(0);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					NavigationRoute route = new NavigationRoute(CMSMainActivity.this, 
							PDASettings.getMsCompanyAddress(), PDASettings.getMsCompanyAddress2(), PDASettings.getMsCompanyPostcode(),
							null, PDASettings.getMsCompanyLatitude(), PDASettings.getMsCompanyLongitude(), "Office", CMSMainActivity.this.getClass().getName());

					if(!NavigationHelper.navigateTo(route))
					{
						final String errorMsg = TextUtils.isEmpty(route.getError())?getString(R.string.error_route):route.getError();
						if (errorMsg != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(CMSMainActivity.this, errorMsg, Toast.LENGTH_LONG).show();
								}
							});
						}

					}
				} catch (Exception e) {
					Log.e(TAG, "unable to navigate.");
					Log.e(TAG, e.toString());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(CMSMainActivity.this, R.string.please_retry, Toast.LENGTH_LONG).show();
						}
					});
				} finally {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								dismissDialog(0);
							} catch (IllegalArgumentException e) {
							}

						}
					});

				}

			}
		}, "backToOffice").start();

	}

	/**
	 * Does the same as backToOffice but runs navigation and its toasts on the calling thread.
	 */
	private void backToOfficeUIThread(){
		Log.d(TAG, "Show Route to Office");
		progressDialogMessage = getString(R.string.processing);
		showDialog(0);
		try {
			NavigationRoute route = new NavigationRoute(this,
					PDASettings.getMsCompanyAddress(), PDASettings.getMsCompanyAddress2(),
					PDASettings.getMsCompanyPostcode(), null, PDASettings.getMsCompanyLatitude(),
					PDASettings.getMsCompanyLongitude(), "Office", this.getClass().getName());

			if (!NavigationHelper.navigateTo(route)) {
				final String errorMsg =
						TextUtils.isEmpty(route.getError()) ? getString(R.string.error_route)
								: route.getError();
				if (errorMsg != null) {
					Toast.makeText(CMSMainActivity.this, errorMsg, Toast.LENGTH_LONG).show();
				}

			}
		} catch (Exception e) {
			Log.e(TAG, "unable to navigate.");
			Log.e(TAG, e.toString());
			Toast.makeText(CMSMainActivity.this, R.string.please_retry, Toast.LENGTH_LONG).show();
		} finally {
			try {
				dismissDialog(0);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	/**
	 * Shows the title spinner, then calls DriverStatus on a background thread. A true result flips
	 * the stored availability and rebuilds the menu. The spinner is hidden after any call that
	 * returns without throwing.
	 */
	private void sendDriverStatus(final String status){
		setSupportProgressBarIndeterminateVisibility(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(state!=null){
					try {
						if(state.getServiceBinder().DriverStatus(status))
						{
							ClientData.setIsDriverAvailable(!ClientData.getIsDriverAvailable());
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									//Reload the menu for the new driver state (available / on break)
									supportInvalidateOptionsMenu();

								}
							});
						}
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								setSupportProgressBarIndeterminateVisibility(false);
							}
						});
						
						
					} catch (Exception e) {
						Log.e(TAG, "sendDriverStatus >> Error :",e);
					}
				}
				else {
					Log.w(TAG, "sendDriverStatus >> State object is null");
				}
			}
		}, "sendDriverStatus").start();
	}
	

	/**
	 * The server's answer returns through the PDAUpdateInformation callback, which reaches
	 * onPDAUpdateInformationComplete.
	 */
	private void checkForUpdate() {
		Log.i(TAG, "Checking for update url from the server.");
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(state!=null){
					try {
						state.getServiceBinder().PdaUpdateInformation();
					} catch (Exception e) {
						Log.e(TAG, "PdaUpdateInformation >> Error :",e);
					}
				}else{
					Log.w(TAG, "PdaUpdateInformation >> State object is null");
				}
			}
		}, "checkForUpdate").start();
	}

	/*
	 * Called when one of the menu items is pressed. Items without a handler
	 * show a "not implemented" toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including unknown ones, which show a not-implemented toast.
		// Availability is sent only when it would change: AVA while on break, OCB while available.
		switch (item.getItemId()) {
		case R.id.itemAbout:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.itemAvailable:
		case R.id.itemOnBreak:
			//Not implemented because not in use. Should be used when we want to toggle status by only one option menu item.
			break;
		case R.id.itemAvailableDriver:
			if (!ClientData.getIsDriverAvailable()) {
				sendDriverStatus("AVA");

			}
			break;
		case R.id.itemExitMain:
			(new UIHelper(this)).showMsgDialogOnGuiThread("Are you sure? you want to quit from CMS", "Sign Out", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "Sign-out");
					Logout();
					CancleAllNotifications();
					// Setting _exit after Logout() still takes effect. onLogoutComplete reads it
					// inside a runnable on the UI thread, and that runnable cannot run until this
					// click handler returns.
					_exit = true;
				}
			}, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}

			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

				}
			});

			break;
		case R.id.itemLogoff:
			Log.v(TAG, "Sign-out");
			(new UIHelper(this)).showMsgDialogOnGuiThread("Are you sure? you want to signout from CMS", "Sign Out", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.v(TAG, "Signout from dashboard.");
					Logout();
				}
			}, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}

			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

				}
			});
			break;
		case R.id.itemMessenger:
			startActivity(new Intent(this, MessengerActivity.class));
			break;
		case R.id.itemOnBreakDriver:
			if (ClientData.getIsDriverAvailable()) {
				sendDriverStatus("OCB");
			}
			break;
		case R.id.itemSettings1:
			startActivity(new Intent(this, CMSSettingsActivity.class));
			break;
		default:
			Toast.makeText(this, getText(R.string.not_implemented), Toast.LENGTH_SHORT).show();
			break;
		}
		return true;
	}

	private void CancleAllNotifications() {
		// Cancels every notification this app has posted.
		NotificationManager NM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NM.cancelAll();

	}

	/**
	 * Performs a logoff from the CMS Service on a background thread. If the
	 * service does not confirm the logout, the logout is completed locally
	 * after a short delay.
	 */
	private void Logout() {
		progressDialogMessage = getString(R.string.attempting_to_logout);
		// The refresh stops first, so no queue-position calls happen during logout. The dialog
		// text is the logout message, so onPrepareDialog makes it non-cancellable.
		stopJobQueuePositionUpdateTask();
		showDialog(0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(state!=null){
					// A true result leaves completion to the LogOFFUser callback or onStop. A
					// false result, or a null state, completes the logout locally after a 2-second
					// wait.
					isLogout = state.getServiceBinder().Logout();
				}else{
					Log.w(TAG, "Logout >> State object is null");
				}

				if (!isLogout) {
					try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        Log.e(TAG,e.getMessage());
                    }

					onLogoutComplete();
				}

			}

		}, "Logout").start();
	}

	/**
	 * Stops NetworkService and finishes before closing the log, then System.exit(0) ends the whole
	 * process.
	 */
	private void exitApplication() {
		Log.d(TAG, "Exit Application");
		stopService(new Intent(CMSMainActivity.this, NetworkService.class));
		finish();
		Log.close();
		java.lang.System.exit(0);
	}

	/**
	 * Synchronized because it is called from the Logout thread, the socket callback and onStop.
	 * Clearing isLogout first stops onStop from running it again. The work is posted to the UI
	 * thread. There, the second isFinishing check lets a later duplicate call skip navigation,
	 * though it still resets data and calls LogoutCallback.
	 */
	private synchronized void onLogoutComplete() {
		Log.d(TAG, "In onLogoutComplete");
		isLogout = false;
		try {

			if (!this.isFinishing()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ClientData.reset();
						PDASettings.reset();
						NotificationHelper.clearAllNotifications(CMSMainActivity.this);
						state.getServiceBinder().LogoutCallback();
						if (!CMSMainActivity.this.isFinishing()) {
							Log.d(TAG, "onLogoutComplete Called : logging out");
							try {
								dismissDialog(0);
							} catch (Exception e) {

							}
							Toast.makeText(CMSMainActivity.this, getString(R.string.Logout_Successfully), Toast.LENGTH_LONG).show();

							// _exit is set only by the quit menu item, which ends the process. A
							// plain sign-out opens login and finishes the dashboard.
							if(_exit)
							{
								exitApplication();
							}
							else {
								startActivity(new Intent(CMSMainActivity.this, CMSLoginActivity.class));
								finish();
							}
							
						} else {
							Log.d(TAG, "onLogoutComplete called: already logged out");
						}
					}
				});
			}

		} catch (Exception e) {
            Log.e(TAG,e.getMessage());
        }
		
	}

	/**
	 * Only logs and shows a toast; availability itself is changed in sendDriverStatus and in
	 * dialog 2.
	 */
	private void onUpdateDriverStatus() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if(ClientData.getIsDriverAvailable()){
						Log.d(TAG, "onUpdateDriverStatus Called : Driver Avaliable!");
					}else{
						Log.d(TAG, "onUpdateDriverStatus called: Driver On Break!");
					}

					Toast.makeText(CMSMainActivity.this, getString(R.string.Status_Change), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
                    Log.e(TAG,e.getMessage());
                }
			}

		});
	}
	
	
	/**
	 * Called on the callback's thread, so the already-in-progress toast is posted to the UI
	 * thread.
	 */
	public void onPDAUpdateInformationComplete(SocketOperationMessage message) {

		try {
			String updateUrl = null; 
			Log.d(TAG, "onPDAUpdateInformationComplete");
			if (message.getError() == null) {
				
				try {
					JSONObject jsonObject = message.getJsonObject();
					// getString throws JSONException when PDAUpdateUrl is missing, which leads to
					// the catch below.
					String pdaUpdateURL = jsonObject.getString("PDAUpdateUrl");
					boolean isCompatible = false;
					// When the key is absent, the compatible flag stays false.
					if(jsonObject.has("PDAOldVersionsCompatible")){
						isCompatible = jsonObject.getBoolean("PDAOldVersionsCompatible");
					}

					// Exactly one slash separates the base from the file name: a base ending in
					// upd becomes upd/CmsAndroidLatestVersion.txt, and one ending in upd/ gets
					// only the file name.
					if(pdaUpdateURL.endsWith("/")){
						updateUrl = pdaUpdateURL + "CmsAndroidLatestVersion.txt";
					}else{
						updateUrl = pdaUpdateURL + "/" + "CmsAndroidLatestVersion.txt";
					}
					CMSPreferencesUtil.getInstance(this).setPDAUpdateUrl(updateUrl);
					CMSPreferencesUtil.getInstance(this).setPDAOldVersionCompatible(isCompatible);
					// Saving the check time resets the hour count that registeredUIEventHandlers
					// compares with the auto update interval.
					ClientData.setLastUpdateCheck(new Date());
					Log.i(TAG, "CMSUpdater UpdateProcessLauncher");
					Log.w(TAG, String.format("PDAUpdateUrl : %s", updateUrl));
					// A false result from the launcher is shown as an update already in progress.
					if(!CMSUpdaterHelper.updateProcessLauncher(this, updateUrl, isCompatible, true)){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(CMSMainActivity.this, "Update is already in progress.", Toast.LENGTH_LONG).show();
							}
						});
					}
					
				} catch (JSONException e) {
					Log.e(TAG, e.toString());

					state.getServiceBinder().LogoutCallback();
					Toast.makeText(this, "onPDAUpdateInformationComplete >> Auto Update checking failed : " + e.getMessage(), Toast.LENGTH_LONG).show();

				}

			} else {
				(new UIHelper(this)).showErrorDialogOnGuiThread("Auto Update checking failed : " + message.getError().Message);

				Log.e(TAG, "onPDAUpdateInformationComplete >> " + message.getError().Message);

			}

		} catch (Exception e) {
            Log.e(TAG,e.getMessage());
        }

	}

	// Back navigation is disabled on the dashboard.
	@Override public void onBackPressed() {
	}
}
