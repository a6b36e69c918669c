/*
 * Shows incoming job offers one at a time on a full-screen page that can appear over the lock
 * screen, and sends the driver's accept or reject through a bound NetworkService. Offers come from
 * the launching intent's "Message" extra or from SendJobRequest socket callbacks, and wait in a
 * static first-in-first-out queue whose head is the offer on screen. Each offer shown arms an
 * auto-reject timer based on PDASettings. A tap or that timer sends the response on a worker
 * thread and arms a 30-second acknowledgement timeout. The nested JobOfferState handles the
 * SendJobResponseAcknowledgement by moving to the next offer or showing an error dialog, and the
 * activity closes once the queue is empty.
 */
package co.velrezo.mobile.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import co.velrezo.cms_common.NotificationHelper;
import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.AbstractSocketCallback;
import co.velrezo.mobile.CMSApplication;
import co.velrezo.mobile.R;
import co.velrezo.mobile.SocketOperationMessage;
import co.velrezo.mobile.SocketOperations;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.JobOffer;
import co.velrezo.mobile.data.PDASettings;
import co.velrezo.mobile.listeners.OnSocketConnectivityStateListener;
import co.velrezo.mobile.listeners.SocketStatusChangeEvent;
import co.velrezo.mobile.services.NetworkService;

import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JobOfferActivity extends Activity {
	private static final String TAG = "JobOfferActivity";
	/**
	 * JobDetails holds the raw JSON of the offer on screen, and it is what ClientData.addJob
	 * stores on acceptance. ErrorMessage is read by onCreateDialog when dialog 0 is built, so it
	 * must be assigned before showDialog(0).
	 */
	private String JobDetails, ErrorMessage;
	/**
	 * Created once in onCreate and registered for both the acknowledgement and SendJobRequest
	 * operations; closed and nulled in onDestroy.
	 */
	private JobOfferState jobOfferState;
	/**
	 * The last parsed message, overwritten by createJSONObject for the launch message and for
	 * every acknowledgement; it is left unchanged when parsing fails.
	 */
	JSONObject object = null;

	private TextView tvJobOfferMessage;
	/**
	 * Records the bindService result so doUnbind only unbinds a connection that was actually
	 * bound.
	 */
	boolean isBinded = false;
	/**
	 * jobId is the id sent with the response and is 0 when the launch JSON has no "jobId".
	 * DialogNumber carries the requested dialog id into the UI-thread runnable of showAlertDialog.
	 */
	private int jobId, DialogNumber;
	private AlertDialog JobAcceptanceDialog;
	/**
	 * Created on the main thread, so onJobOfferTimeout runs there; it is nulled in onDestroy after
	 * its callbacks are removed.
	 */
	private Handler handler = new Handler();
	/**
	 * Static, so every instance shares it, and clearAllJobOffers in onDestroy empties it for all
	 * of them.
	 */
	private static Queue<JobOffer> jobOffersQueue = new LinkedList<JobOffer>();
	/**
	 * Guards the queue in the finish, clear, count and peek helpers.
	 */
	private static Object jobOffersQueueLock = new Object();
	/**
	 * Taken in wakeUpScreen only when the device is locked or the screen is off, and released in
	 * onDestroy.
	 */
	KeyguardManager.KeyguardLock keyguardLock;
	PowerManager.WakeLock mWakeLock;
	/**
	 * The current alert sound and vibration, kept so that stopNotification can halt them.
	 */
	MediaPlayer mediaPlayer;
	Vibrator vibrator;
	private Button btnAccept, btnReject;

	String operatorMessage;

	/**
	 * Milliseconds to wait for the server's acknowledgement after a response has been sent.
	 */
	private static int TIMEOUT = 30 * 1000;
	/**
	 * Becomes true when Accept is tapped while ClientData reports zero current jobs, and stays
	 * true for this instance. It controls progress dialog 2 and whether close opens JobsActivity.
	 */
	private boolean showLoading = false;

	/**
	 * A separate handler for the acknowledgement timeout, so cancelling it never touches the
	 * offer's auto-reject timer.
	 */
	private Handler handlerTimeout = new Handler();
	private Runnable timeoutRunnable = new Runnable() {
		// Fires when no acknowledgement arrives within TIMEOUT. It drops the progress dialog,
		// shows a toast and moves to the next offer. dismissDialog throws IllegalArgumentException
		// for a dialog that was never shown, so that exception is ignored.
		public void run() {

			try {
				try {
					dismissDialog(2);// removing ProgressDialog
				} catch (IllegalArgumentException ex) {
				}
				Toast.makeText(JobOfferActivity.this,
						R.string.job_accept_timeout, Toast.LENGTH_SHORT).show();
				nextJobOffer();
			} catch (Exception ex) {
				Log.e(TAG, "timeoutRunnable", ex);
			}
		}
	};

	/**
	 * Called from the worker thread after a successful send; the runnable still runs on the main
	 * looper that owns handlerTimeout.
	 */
	private void startTimeOutProcess() {
		handlerTimeout.postDelayed(timeoutRunnable, TIMEOUT);
	}

	/**
	 * Called first when an acknowledgement arrives, so the timeout cannot also advance the queue.
	 */
	private void cancelTimeOutProcess() {
		handlerTimeout.removeCallbacks(timeoutRunnable);
	}

	// Timeout For Job Offer
	private Runnable onJobOfferTimeout = new Runnable() {
		// Runs when the driver has not answered within the PDASettings reject timeout.
		// setJobOfferDetails posts it with the time left. UI work goes through runOnUiThread, and
		// then a rejection is sent just as if Reject had been tapped.
		public void run() {

			Log.d(TAG, "Job Offer Timeout occur ");

			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(JobOfferActivity.this,
							R.string.job_rejected_timeout, Toast.LENGTH_SHORT)
							.show();
					enableOrDisableUI(true);
					try {
						if (showLoading) {
							try {
								dismissDialog(2);// removing ProgressDialog
							} catch (IllegalArgumentException ex) {
							}
						}
					} catch (Exception ex) {
						Log.e(TAG, "onJobOfferTimeout", ex);
					}
				}
			});
			// This goes through the same path as the buttons, which also removes any copy of this
			// runnable that is still pending.
			jobOfferAcceptOrReject(false);
		}
	};

	/**
	 * Updated by the connectivity listener in JobOfferState; while false, answering an offer
	 * closes the activity instead of sending.
	 */
	protected boolean isServerConnected = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, otherwise the framework refuses the window feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // hide the title bar
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_offer);

		setTitle("");
		btnAccept = (Button) findViewById(R.id.btnAccept);
		btnReject = (Button) findViewById(R.id.btnReject);
		tvJobOfferMessage = (TextView) findViewById(R.id.tvJobOfferMessage);
		// Null for every new instance, so each activity gets its own callback object.
		if (jobOfferState == null) {
			jobOfferState = new JobOfferState(
					SocketOperations.SendJobResponseAcknowledgement, this);
			jobOfferState.addSocketOperation(SocketOperations.SendJobRequest);

		}

		// Enqueues the launch message. The result is null when there are no extras, no "Message"
		// or invalid JSON; the screen setup below is then skipped, but the service is still bound.
		JobDetails = addJobOfferFromBundle();
		if (!TextUtils.isEmpty(JobDetails)) {
			// Parses the same string again into object for the acceptance-flag checks below.
			createJSONObject(JobDetails);
			wakeUpScreen();
			setWindows();

			try {
				jobId = object.has("jobId") ? object.getInt("jobId") : 0;

				// A message without "isJobAccepted" is a new offer, so the head of the queue is
				// shown; that is this message unless offers were already queued.
				if (!object.has("isJobAccepted")) {
					setJobOfferDetails(getCurrentJobOffer());
				} else {
					// A message with "isJobAccepted" is a result. A false result with a non-empty
					// error shows the error dialog, and any other case finishes at once.
					if (object.getBoolean("isJobAccepted") == false) {

						if (object.has("error")
								&& !object.getString("error").trim()
										.equals("")) {
							ErrorMessage = object.getString("error");
							playNotification(NotificationHelper.ALERT_OR_ERROR, true, true, NotificationHelper.VIBRATOR_SHORT, NotificationHelper.NOT_REPEAT);
							showDialog(0);
						} else
							finish();
					} else
						finish();
				}

			} catch (JSONException e) {
				Log.e(TAG, "Error in reading JSON");
			}
		}
		// The buttons are wired only in onServiceConnected, so taps do nothing until the service
		// connection is made.
		doBind(jobOfferState);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void enableDisableAcceptButtonTheme(boolean IsEnable) {
		if (IsEnable) {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
				btnAccept.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.accept_button));
			else
				btnAccept.setBackground(getResources().getDrawable(
						R.drawable.accept_button));
		} else {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
				btnAccept.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.disable_button));
			else
				btnAccept.setBackground(getResources().getDrawable(
						R.drawable.disable_button));
		}

		btnAccept.setEnabled(IsEnable);
		btnAccept.invalidate();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void enableDisableRejectButtonTheme(boolean IsEnable) {
		if (IsEnable) {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
				btnReject.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.reject_button));
			else
				btnReject.setBackground(getResources().getDrawable(
						R.drawable.reject_button));
		} else {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
				btnReject.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.disable_button));
			else
				btnReject.setBackground(getResources().getDrawable(
						R.drawable.disable_button));
		}
		btnReject.setEnabled(IsEnable);
		btnReject.invalidate();
	}

	/**
	 * Media errors are swallowed so that a failed tone never stops an offer from being shown. The
	 * vibrator returned by NotificationHelper is kept so that stopNotification can cancel it.
	 */
	private void playNotification(int notificationType, boolean isVibrate,
			boolean isPlayOperatorTone, int vibrationLevel, int repeat) {
		if (isPlayOperatorTone) {
			try {

				mediaPlayer = NotificationHelper.getMediaPlayer(
						getBaseContext(), notificationType, repeat);
				if (mediaPlayer != null)
					mediaPlayer.start();
			} catch (IllegalArgumentException e) {
			} catch (SecurityException e) {
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			}

		}
		if (isVibrate)
			vibrator = NotificationHelper.getVibrator(getBaseContext(),
					notificationType, repeat, vibrationLevel);
	}

	/**
	 * Stops and releases the player, then nulls it so that a second call does nothing. If
	 * vibrator.cancel throws, the field stays set.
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

	@SuppressLint("Wakelock")
	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy()");
		// Unbinding first unregisters the callback, so socket messages stop reaching this activity
		// during teardown.
		doUnbind(jobOfferState);
		// Empties the shared static queue, which discards offers still pending for any instance.
		clearAllJobOffers();
		try {

			if (mWakeLock != null && mWakeLock.isHeld())
				mWakeLock.release();

			if (keyguardLock != null)
				keyguardLock.reenableKeyguard();

			stopNotification();
			if (handler != null) {
				handler.removeCallbacks(onJobOfferTimeout);
				handler = null;
			}

		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}

		// Each dialog is dismissed separately because dismissDialog throws for an id that was
		// never shown.
		try {
			dismissDialog(0);
		} catch (IllegalArgumentException ex) {
		}
		try {
			dismissDialog(2);// removing ProgressDialog
		} catch (IllegalArgumentException ex) {
		}
		jobOfferState.close();
		jobOfferState = null;
		CMSApplication.removeCurrentAcitvityName(getClass().getName());
		super.onDestroy();
		Log.v(TAG, "onDestroy() completed");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Disables the keyguard only when input is restricted and acquires the wake lock only when the
	 * screen is off; both are undone in onDestroy. The window flags let the page show over the
	 * lock screen and keep the screen on. Failures are only logged.
	 */
	private void wakeUpScreen() {
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			if (km.inKeyguardRestrictedInputMode()) {
				keyguardLock = km.newKeyguardLock("JobOfferKeyGuardLock");
				keyguardLock.disableKeyguard();
			}
			if (!pm.isScreenOn()) {

				mWakeLock = pm.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.FULL_WAKE_LOCK,
						"JobOfferWakeLock");
				mWakeLock.acquire();
			}
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * setFlags with the same value and mask turns these four flags on, overlapping the addFlags
	 * calls in wakeUpScreen.
	 */
	private void setWindows() {
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Posts to the UI thread so that timers, worker threads and socket callbacks can call it.
	 */
	private void enableOrDisableUI(final boolean isTrue) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				enableDisableAcceptButtonTheme(isTrue);
				enableDisableRejectButtonTheme(isTrue);
			}
		});
	}

	@SuppressLint({"InlinedApi", "WrongConstant"})
	private void setCurrentOrientation() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int screenOrientation = display.getRotation();
		Log.d(TAG,
				"setCurrentOrientation(): "
						+ display.getRotation());
		switch (screenOrientation) {
		case Surface.ROTATION_0:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			Log.d(TAG, screenOrientation
					+ " == " + ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Surface.ROTATION_90:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			Log.d(TAG, screenOrientation
					+ " == " + ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case Surface.ROTATION_180:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			Log.d(TAG, screenOrientation
					+ " == " + ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			break;
		case Surface.ROTATION_270:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			Log.d(TAG,
					screenOrientation
							+ " == "
							+ ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		}
	}

	/**
	 * Called from JobOfferState.onServiceConnected once the service binder is available.
	 */
	protected void registeredUIEventHandlers() {
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				stopNotification();

				if (ClientData.getCurrentJobsCount() == 0) {
					showLoading = true;
				}
				// The progress dialog appears only for the last queued offer. For example, with
				// one offer and zero jobs it appears; with two offers it does not, and the next
				// offer follows the acknowledgement.
				if (getCurrentJobOffersCount() == 1 && showLoading) {
					showDialog(2);
				}
				// Disabling both buttons prevents a second send. setJobOfferDetails re-enables
				// them for the next offer.
				enableOrDisableUI(false);

				jobOfferAcceptOrReject(true);
			}

		});
		btnReject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				stopNotification();
				enableOrDisableUI(false);
				jobOfferAcceptOrReject(false);
			}

		});
	}

	/**
	 * Cancels the auto-reject timer before answering. When the server is disconnected, the
	 * activity closes without sending anything.
	 */
	private void jobOfferAcceptOrReject(boolean isJobAccept) {

		Log.i(TAG, "jobOfferAcceptOrReject() called and value of isAccept= "
				+ isJobAccept);
		handler.removeCallbacks(onJobOfferTimeout);
		Log.v(TAG, "handler.removeCallbacks(onJobOfferTimeout) called..");
		if (isServerConnected)
			jobOfferProcess(isJobAccept);
		else
			close();
	}

	/**
	 * Runs the binder call off the UI thread. A failed or thrown send shows a toast, and only a
	 * successful send starts the 30-second wait for the acknowledgement.
	 */
	private void jobOfferProcess(final boolean isJobAccept) {
		Log.d(TAG, "jobOfferProcess called and value of isAccept= "
				+ isJobAccept);

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isSent = false;
				try {
					isSent = jobOfferState.getServiceBinder().JobAcceptOrReject(
							isJobAccept, jobId);
				} catch (Exception e) {
					Log.e(TAG, "Job Offer Process Error :", e);
				} finally {
					if (!isSent) {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(JobOfferActivity.this,
										R.string.Unable_to_connect_server,
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
				if (isSent) {
					// Wait for Response
					startTimeOutProcess();
				}
			}
		}, "jobOfferProcess");
		thread.start();
	}

	/**
	 * Removes the answered head of the queue, then shows the new head or closes when none is left.
	 */
	private void nextJobOffer() {
		finishCurrentJobOffer();
		if (getCurrentJobOffersCount() > 0)
			setJobOfferDetails(getCurrentJobOffer());
		else
			close();
	}

	void doBind(ServiceConnection m_Connection) {
		isBinded = bindService(new Intent(getApplicationContext(),
				NetworkService.class), m_Connection, Context.BIND_AUTO_CREATE);

		Log.v(TAG, "Service bind result = " + isBinded);
	}

	/**
	 * The callback is unregistered before unbindService, so no callback arrives during teardown.
	 */
	void doUnbind(ServiceConnection m_Connection) {
		if (isBinded) {
			jobOfferState.unregisterCallback();// Detach our existing connection.
			unbindService(m_Connection);
			isBinded = false;
			Log.v(TAG, "Service unbind result = " + isBinded);
		}
	}

	/**
	 * nextValue returns a JSONObject for "{...}" text. Any other value type fails the cast, which
	 * the generic catch logs, leaving object unchanged.
	 */
	protected void createJSONObject(String jsonString) {
		try {
			Object json = new JSONTokener(jsonString).nextValue();
			object = (JSONObject) json;
			Log.v(TAG, "Length : " + object.length());
		} catch (JSONException e) {
			// Somehing went wrong!"
			Log.e(TAG, e.toString());
		} catch (Exception ex) {
			Log.e(TAG, "Error in reading JSON");
		}
	}

	/**
	 * Reads jobId from the last parsed object; a missing key throws, the exception is printed, and
	 * jobId keeps its old value.
	 */
	protected void setJobDetails() {
		try {
			jobId = object.getInt("jobId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bridges socket callbacks and service connection events to the activity. The base constructor
	 * receives the acknowledgement operation, and onCreate adds SendJobRequest.
	 */
	static class JobOfferState extends AbstractSocketCallback {

		JobOfferActivity activity = null;
		private OnSocketConnectivityStateListener objOnSocketConnectivityStateListener = new OnSocketConnectivityStateListener() {

			@Override
			public void SocketConnectivityStateChanged(
					final SocketStatusChangeEvent evt) {
				// Events may arrive off the main thread, so the update is posted to it. Only the
				// Accept button follows connectivity; Reject stays as it was.
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.isServerConnected = evt.isConnected;
							activity.enableDisableAcceptButtonTheme(evt.isConnected);
						}
					});
				}
			}
		};

		public JobOfferState(SocketOperations operation,
				JobOfferActivity activity) {
			super(operation, activity, false);
			this.activity = activity;
			this.setConnectivityStateListener(this.objOnSocketConnectivityStateListener);

		}

		/**
		 * Points this callback at another activity instance.
		 */
		void attach(JobOfferActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			super.onServiceConnected(className, service);
			activity.registeredUIEventHandlers();
		}

		@Override
		public void Callback(SocketOperationMessage message,
				SocketOperations op) {
			switch (op) {
			// New Job Offer
			case SendJobRequest:
				// A new offer arriving while one is shown is queued, with duplicates skipped, and
				// only the text is refreshed. For example, three queued offers read "Pending Job
				// Offer(s): 2"; the displayed offer does not change.
				try {
					Log.v(TAG, "Callback recieved at SendJobRequest:");
					activity.addJobOffer(message.getSocketMessage());
					activity.setJobOfferMessage();
				} catch (JSONException ex) {
					Log.e(TAG, "JSON Parse Excption! " + ex.toString());
				}
				break;

			case SendJobResponseAcknowledgement:
				Log.i(TAG, "Callback recieved at SendJobResponseAcknowledgement:");
				activity.cancelTimeOutProcess();
				activity.createJSONObject(message.getSocketMessage());
				try {

					if (activity.object.has("isJobAccepted")
							&& activity.object.getBoolean("isJobAccepted") == true) {
						Log.i(TAG,
								"SendJobResponseAcknowledgement JobAccepted = true");
						// Stores the details of the offer on screen as an accepted job.
						ClientData.addJob(activity.JobDetails);

						activity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(JobOfferState.this.activity,
										R.string.job_accepted,
										Toast.LENGTH_SHORT).show();
							}
						});
						activity.nextJobOffer();

					} else {
						// On an error reply the offer stays at the head of the queue. The error
						// dialog's OK button closes the activity.
						if (activity.object.has("error")
								&& !activity.object.getString("error").trim()
										.equals("")) {
							Log.i(TAG,
									"SendJobResponseAcknowledgement JobAccepted has error");
							activity.stopNotification();
							activity.playNotification(NotificationHelper.ALERT_OR_ERROR, true, true, NotificationHelper.VIBRATOR_SHORT, NotificationHelper.NOT_REPEAT);
							activity.ErrorMessage = activity.object
									.getString("error");
							// Routed through showAlertDialog because this callback may run off the
							// UI thread.
							activity.showAlertDialog(0);// Show error dialog
						} else {
							Log.i(TAG,
									"SendJobResponseAcknowledgement JobAccepted = false");
							activity.nextJobOffer();
						}
					}
					// The progress dialog is removed only once no offers remain; otherwise the
					// next offer replaces the screen.
					if (activity.showLoading
							&& activity.getCurrentJobOffersCount() == 0) {
						try {
							activity.dismissDialog(2);// removing ProgressDialog
						} catch (IllegalArgumentException ex) {
						}
					}

				} catch (JSONException ex) {
					Log.e(TAG, "JSON Parse Excption! " + ex.getMessage());
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage());
				}
				break;
			default:
				Log.d(TAG, "Not implemented Socket Operation : " + op);
				break;
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.error).setMessage(ErrorMessage)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog1, int arg1) {
							// Stop the activity
							close();
						}

					}).create();
			return dialog;
		case 2:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.jobLoading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			return progressDialog;
		}
		return null;
	}

	/**
	 * Stores the extra in JobDetails and enqueues it. It returns null when the bundle or "Message"
	 * is missing or when addJobOffer throws JSONException.
	 */
	private String addJobOfferFromBundle() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			JobDetails = bundle.getString("Message");
			if (JobDetails != null) {
				try {
					addJobOffer(JobDetails);
				}

				catch (JSONException ex) {
					Log.e(TAG, "Error in reading JSON");
					return null;

				}
			} else
				return null;
		} else
			return null;
		return JobDetails;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v(TAG, "onStart");
	}

	@Override
	protected void onPause() {
		// Records this activity's name with CMSApplication; onDestroy removes the name again.
		CMSApplication.setCurrentAcitvityName(getClass().getName());
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v(TAG, "onStop()");
		// Dismisses JobAcceptanceDialog whenever the activity leaves the screen.
		closeDialog();
	}

	private void closeDialog() {
		if (JobAcceptanceDialog != null) {
			try {
				JobAcceptanceDialog.dismiss();
				JobAcceptanceDialog = null;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * The id is stored in a field because the runnable runs later. Only ids 0 and 2 are shown, and
	 * id 2 only when showLoading is set.
	 */
	public void showAlertDialog(int DialogNo) {
		DialogNumber = DialogNo;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {

					closeDialog();

					if (DialogNumber == 0)
						showDialog(0);

					if (DialogNumber == 2 && showLoading)
						showDialog(2);
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage());
				}
			}
		});

	}

	/**
	 * Replaces JobDetails, so a later acceptance stores this message, and resets the theme on the
	 * UI thread.
	 */
	public void UpdateJobsDetails(String JSMessage) {
		operatorMessage = JSMessage;
		JobDetails = JSMessage;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					JobOfferActivity.this
							.setTheme(android.R.style.Theme);
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage());
				}

			}

		});
	}

	/**
	 * Parses the message and stamps its arrival time, which setJobOfferDetails measures elapsed
	 * time against. A non-object JSON value fails the cast and the ClassCastException reaches the
	 * caller.
	 */
	protected void addJobOffer(String jobOfferMessage) throws JSONException {
		JobOffer jobOffer = new JobOffer();
		JSONObject jsonObject;
		Object json = new JSONTokener(jobOfferMessage).nextValue();
		jsonObject = (JSONObject) json;
		if (jsonObject == null) {
			throw new JSONException("JSON string is not valid.");
		}
		jobOffer.JobId = jsonObject.has("jobId") ? jsonObject.getInt("jobId")
				: null;
		jobOffer.JobDetails = jobOfferMessage;
		jobOffer.JobOfferTime = Calendar.getInstance();

		// Check job message is already existing in queue
		if (jobOfferExist(jobOffer))
			return;

		// A duplicate JobId returned above, so the offer queued first keeps its original arrival
		// time.
		jobOffersQueue.add(jobOffer);
	}

	/**
	 * Linear scan of the queue comparing JobId values.
	 */
	boolean jobOfferExist(final JobOffer newJobOffer) {
		for (JobOffer jobOffer : jobOffersQueue) {
			if (jobOffer.JobId == newJobOffer.JobId)
				return true;
		}
		return false;
	}

	/**
	 * Removes the head of the queue; on an empty queue it does nothing.
	 */
	protected void finishCurrentJobOffer() {
		try {
			synchronized (jobOffersQueueLock) {

				if (jobOffersQueue.size() > 0)
					jobOffersQueue.remove();
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}
	}

	protected void clearAllJobOffers() {
		try {
			if (jobOffersQueueLock != null) {
				synchronized (jobOffersQueueLock) {
					jobOffersQueue.clear();
				}
			}

		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}
	}

	/**
	 * Returns 0 if reading the size throws.
	 */
	protected int getCurrentJobOffersCount() {
		int count = 0;
		try {
			synchronized (jobOffersQueueLock) {
				count = jobOffersQueue.size();

			}
		} catch (Exception ex) {
		}
		return count;
	}

	/**
	 * Peeks without removing and returns null when the queue is empty.
	 */
	protected JobOffer getCurrentJobOffer() {

		synchronized (jobOffersQueueLock) {
			if (jobOffersQueue.size() > 0)
				return jobOffersQueue.peek();
		}

		return null;
	}

	/**
	 * Like nextJobOffer but without removing the head, so it re-shows the current offer.
	 */
	protected void getNextJobOffer() {
		Log.i(TAG, "getNextJobOffer() called...");
		if (getCurrentJobOffersCount() > 0)
			setJobOfferDetails(getCurrentJobOffer());
		else
			close();
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		// Touches outside the views are not consumed.
		return false;
	}

	/**
	 * UI cleanup is posted to the main thread. JobsActivity opens only when showLoading is set,
	 * meaning Accept was tapped while there were no jobs.
	 */
	protected void close() {
		Log.v(TAG, "close() called...");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				enableOrDisableUI(false);
				stopNotification();
			}
		});
		if (showLoading) {
			Log.v(TAG, "Start JobActivity.");
			startActivity(new Intent(this, JobsActivity.class));
		}

		finish();
	}

	/**
	 * Arms the auto-reject timer for the time left, comparing the PDASettings value with
	 * milliseconds. For example, with a timeout of 30000 and an offer queued 12000 ms ago, the
	 * timer fires after 18000 ms. At 30000 or more the offer is rejected at once and never
	 * displayed.
	 */
	protected void setJobOfferDetails(final JobOffer job) {
		Log.i(TAG, "setJobOfferDetails() called...");
		jobId = job.JobId;
		JobDetails = job.JobDetails;
		long diffMilliSeconds = Calendar.getInstance().getTimeInMillis()
				- job.JobOfferTime.getTimeInMillis();
		// Apply Job Reject Timeout handler
		if (diffMilliSeconds < PDASettings.get_JobRejectTimeout()) {
			handler.postDelayed(onJobOfferTimeout,
					PDASettings.get_JobRejectTimeout() - diffMilliSeconds);
			Log.i(TAG, "handler.postDelayed register...");
			setJobOfferMessage();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					enableOrDisableUI(true);
					stopNotification();
					playNotification(NotificationHelper.JOB_NOTIFICATION, true, true, NotificationHelper.VIBRATOR_MEDIUM, NotificationHelper.REPEAT);
				}
			});

		} else {
			Log.i(TAG, "Job in queue has been timeout");
			jobOfferAcceptOrReject(false);
		}

	}

	/**
	 * The text is the new_job string plus jobId, with the number of other queued offers appended
	 * when more than one is waiting.
	 */
	private void setJobOfferMessage() {
		Log.i(TAG, "setJobOfferMessage() called...");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String JobMessage = getString(R.string.new_job)
						+ Integer.toString(jobId);

				if (getCurrentJobOffersCount() > 1) {
					String strNoOfPendingJobOffers = "\r\n Pending Job Offer(s): "
							+ String.valueOf((getCurrentJobOffersCount() - 1));
					JobMessage = JobMessage + strNoOfPendingJobOffers;
				}

				tvJobOfferMessage.setText(JobMessage);
				tvJobOfferMessage.invalidate();

			}
		});
	}

}
