/*
 * Shows one non-cancellable alert over the lock screen, wakes the device for it, and plays an
 * alert sound and a short vibration. Callers start it through showCustomAlertDialog, which packs
 * the title, message and dialog id into a MessageBoxParameters bundle. onCreate reads the bundle
 * back, shows the dialog and, when the timeout is positive, schedules autoFinish. The wake lock,
 * keyguard lock, media player and vibrator stay in fields until onDestroy releases them, and a
 * launch that arrives while the box is open goes to onNewIntent.
 */
package co.velrezo.mobile.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;

import co.velrezo.cms_common.NotificationHelper;
import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.CMSApplication;
import co.velrezo.mobile.data.MessageBoxParameters;

import java.io.IOException;

public class MessageBoxActivity extends Activity {
	private static final String TAG = "MessageBoxActivity";
	/**
	 * Dialog id for the alert and the only id onCreateDialog builds itself.
	 */
	public static final int MESSAGE_BOX = 1;
	Handler timeoutHandler;
	/**
	 * Posted by onCreate when a timeout is set, so the box closes without a tap.
	 */
	Runnable autoFinish = new Runnable() {

		@Override
		public void run() {
			finish();
		}
	};
	PowerManager.WakeLock mWakeLock;
	KeyguardManager.KeyguardLock kl;
	MediaPlayer mediaPlayer;
	Vibrator vibrator;
	private MessageBoxParameters message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setTitle("");
		
		try {
			// An IllegalArgumentException thrown anywhere in this block finishes the activity at
			// once.
			message = new MessageBoxParameters(getIntent().getExtras());

			// An id of 0 or less shows no dialog, and an id other than MESSAGE_BOX falls through
			// to the default onCreateDialog.
			if (message.getMessageId() > 0) {
				showDialog(message.getMessageId());
			}

			if (message.getTimeout() > 0) {
				timeoutHandler = new Handler();
				// postDelayed takes milliseconds, so a timeout of 30000 closes the box after 30
				// seconds.
				timeoutHandler.postDelayed(autoFinish, message.getTimeout());
			}

			wakeUpScreen();
			setWindows();
			playNotification(NotificationHelper.ALERT_OR_ERROR, true, true, NotificationHelper.VIBRATOR_SHORT, NotificationHelper.NOT_REPEAT);

		} catch (IllegalArgumentException e) {
			Log.e(TAG, "onCreate", e);
			finish();
		}
	}

	/**
	 * A message box started while this one is open (REORDER_TO_FRONT) replaces the one shown.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the message is replaced: the timeout set in onCreate keeps running and no sound
		// plays again. removeDialog drops the cached dialog, so onCreateDialog rebuilds it with
		// the new title and text.
		message = new MessageBoxParameters(intent.getExtras());
		removeDialog(MESSAGE_BOX);
		showDialog(MESSAGE_BOX);
	}

	@SuppressLint("Wakelock")
	private void wakeUpScreen() {
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

			// The keyguard is disabled only when input is restricted, and the lock is kept in kl
			// so onDestroy can re-enable it.
			if (km.inKeyguardRestrictedInputMode()) {
				kl = km.newKeyguardLock("JobOfferKeyGuardLock");
				kl.disableKeyguard();
			}

			// The wake lock is taken only while the screen is off, and onDestroy releases it if it
			// is still held.
			if (!pm.isScreenOn()) {
				mWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "JobOfferWakeLock");
				mWakeLock.acquire();
			}

			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private void setWindows() {
		// Using the same value as the mask sets these four flags again and leaves other window
		// flags unchanged.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	/**
	 * Sound errors are swallowed so the alert still shows, and vibration is requested whatever
	 * happens to the sound.
	 */
	private void playNotification(int notificationId, boolean SHOULD_NOTIFY_WITH_VIBRATION, boolean SHOULD_NOTIFY_WITH_SOUND, int vibrationLevel, int repeat) {
		if (SHOULD_NOTIFY_WITH_SOUND) {
			try {
				mediaPlayer = NotificationHelper.getMediaPlayer(getBaseContext(), notificationId, repeat);
				if (mediaPlayer != null) {
					mediaPlayer.start();
				}

			} catch (IllegalArgumentException exception) {
			} catch (SecurityException exception) {
			} catch (IllegalStateException exception) {
			} catch (IOException exception) {
			}
		}

		if (SHOULD_NOTIFY_WITH_VIBRATION) {
			vibrator = NotificationHelper.getVibrator(this.getBaseContext(), notificationId, repeat, vibrationLevel);
		}
	}

	/**
	 * Each resource is nulled after it is stopped, so a second call does nothing.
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

	@Override
	protected void onPause() {
		CMSApplication.setCurrentAcitvityName(getClass().getName());
		super.onPause();

	}

	@SuppressLint("Wakelock")
	@Override
	protected void onDestroy() {
		// A failure skips the remaining releases but is logged, so the activity name is still
		// removed and super.onDestroy still runs.
		try {
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}

			if (kl != null) {
				kl.reenableKeyguard();
			}

			stopNotification();

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		CMSApplication.removeCurrentAcitvityName(getClass().getName());
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case MESSAGE_BOX: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(message.getTitle());
				builder.setMessage(message.getMessage());
				// The box cannot be cancelled, so only OK or the timeout closes it, and both
				// finish the activity.
				builder.setCancelable(false);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

				return builder.create();
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	public static void showCustomAlertDialog(Context context, String title, String message) {
		MessageBoxParameters parameters = new MessageBoxParameters();

		parameters.setMessageId(MessageBoxActivity.MESSAGE_BOX);
		parameters.setTitle(title);
		parameters.setMessage(message);

		Intent i = new Intent(context, MessageBoxActivity.class);
		// NEW_TASK allows starting from a non-activity context, and REORDER_TO_FRONT brings an
		// open box forward so that onNewIntent swaps its message.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		i.putExtras(parameters.getBundle());

		context.startActivity(i);
	}
}
