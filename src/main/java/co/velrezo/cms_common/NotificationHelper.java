/*
 * Posts and clears the app's status-bar notifications and plays the matching sound and vibration,
 * choosing between the user's per-type preferences and system defaults. startNotificationActivity
 * builds a notification that opens an activity, bumps the messenger counter, then applies sound,
 * vibration and LED settings from the default SharedPreferences before posting it under its type
 * number. getMediaPlayer and getVibrator start sound and vibration separately, obeying the phone's
 * ringer mode. playNotification and StopNotification share the static MediaPlayer and Vibrator
 * fields, so init must run first for vibrate() to do anything.
 */
package co.velrezo.cms_common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.R;

import java.io.IOException;

/**
 * Activates ringtone and vibrator for the current notification. 
 * 
 */
public class NotificationHelper {
	
	private static final String TAG = "NotificationHelper";

	// Number of pending messenger notifications to keep track of
	private static int pendingMessages = 0;

	/**
	 * Shared by init, playNotification and StopNotification; each playNotification call replaces
	 * it with a new player.
	 */
	private static MediaPlayer mMediaPlayer;
	
	// Vibrator instance
	private static Vibrator vibrator;
	
	/**
	 * Passed as the Vibrator repeat index: -1 plays the pattern once, while 0 restarts it from the
	 * first entry until cancelled. REPEAT also turns on MediaPlayer looping in getMediaPlayer.
	 */
	public static final int NOT_REPEAT = -1;
	public static final int REPEAT = 0;
		
	/**
	 * Used both as preference selectors and as notification ids, so each type holds at most one
	 * posted notification at a time.
	 */
	public static final int CMS_SERVICE_NOTIFICATION = 1;
	public static final int MESSENGER_NOTIFICATION = 2;
	public static final int JOB_NOTIFICATION = 3;
	public static final int ALERT_OR_ERROR = 4;
	
	/**
	 * Stored as strings in preferences and mapped to patterns by getVibratorPattern; any other
	 * value, including the stored default "0", yields no pattern.
	 */
	public static final int VIBRATOR_SHORT = 1;
	public static final int VIBRATOR_MEDIUM = 2;
	public static final int VIBRATOR_LONG = 3;
	
	/**
	 * Although it is an instance method, it fills the static fields, so one call sets up every
	 * later static vibrate() and StopNotification call.
	 */
	public void init(Context context){
		mMediaPlayer = new MediaPlayer();
		vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	/**
	 * The notification id is notificationType, so posting a second notification of the same type
	 * replaces the first. A type with the custom switch off gets all system defaults; with it on,
	 * sound, vibration and LEDs follow the user's choices.
	 */
	public static <T> void startNotificationActivity(Class<T> classz,
		Context context, Bundle data, String text, String title, int notificationType) {
	    Log.d(TAG, "Entered StartNotificationActivity of " + classz.getSimpleName());
		long when = System.currentTimeMillis();
		
		Intent intent = new Intent(context, classz);
		intent.putExtras(data);
		
		// Request code 0 with FLAG_UPDATE_CURRENT means notifications that open the same activity
		// class share one PendingIntent, and the extras from the latest call replace the earlier
		// ones.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
			intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		// The channel id comes from a string resource, so the channel must already exist under
		// that id for the notification to appear.
		Notification.Builder builder = new Notification.Builder(context, context.getString(R.string.notification_id));
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setContentIntent(contentIntent);
		
		// Build notification object
		builder.setSmallIcon(R.drawable.icon);
		// This badge count holds only for non-messenger types; setPendingNotification below
		// overwrites number with the running messenger count.
		builder.setNumber(100);
		builder.build();
		
		Notification notification = builder.getNotification();
		
		// Adjust notification setting
		setPendingNotification(notification, notificationType);
		
		// retrieving the ringtone preferences
		if(getCustomNotificationPreferences(context, notificationType)) {
			// For messenger, job and alert types this falls back to the system default
			// notification sound when nothing is stored; any other type gets null.
			String ringtoneURI = getRingTonePreferences(context, notificationType);
			if(ringtoneURI != null) {
				notification.sound = Uri.parse(ringtoneURI);
		    	notification.defaults |= 8;
			}
			else{
				// Adjust notification settings
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
						
			// retrieving the vibrator preferences
			if(getVibratorPreferences(context, notificationType)) {
				// The level string is parsed as an integer, so a stored value that is not a number
				// throws NumberFormatException here.
				int vibrationLevel = getVibrationLevelPreferences(context, notificationType);
				
				// Unless the level is 1, 2 or 3, getVibratorPattern returns null and no vibrate
				// pattern is set.
				notification.vibrate = getVibratorPattern(vibrationLevel);
			}
			else{
				// A single zero-length entry stands in for "no vibration" while the custom switch
				// is on.
				notification.vibrate = new long[]{0};
			}
			
			// retrieving the LED preferences
			if(getLEDPreferences(context, notificationType)) {
				// Lights are enabled with a 1 ms on and 0 ms off cycle.
				notification.ledARGB = Color.RED;
				notification.ledOnMS = 1;
				notification.ledOffMS = 0;
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			}
			else{
				// This branch still sets FLAG_SHOW_LIGHTS, but with zero on and off times.
				notification.ledARGB = Color.RED;
				notification.ledOnMS = 0;
				notification.ledOffMS = 0;
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			}			
		} else {				
			// Adjust notification settings
			notification.defaults |= Notification.DEFAULT_ALL;
		}
		
		// Auto-cancel notification setting
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// Get default notification manager instance
		NotificationManager notManager = 
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Post notification
		notManager.notify(notificationType, notification);		
		
	}
	
	/**
	 * Resetting the pending count as well means the next messenger notification shows 1 again.
	 */
	public static void clearNotification(int notificationType, Context context) {
		NotificationManager notManager =
			(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notManager.cancel(notificationType);
		clearPendingNotification(notificationType);
	}
	
	/**
	 * Returns null unless the ringer is in normal mode, so callers must check before starting
	 * playback. The player is prepared but not started, and any data-source or prepare failure
	 * propagates to the caller.
	 */
	public static MediaPlayer getMediaPlayer(Context context, int notificationType, int repeat)
		throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		MediaPlayer mediaPlayer = null;
		
		// With the switch off, a built-in sound is used instead of the user's ringtone.
		boolean isPreferenceSet = getCustomNotificationPreferences(context, notificationType);

		if(ringerMode == AudioManager.RINGER_MODE_NORMAL) {
			
			if(isPreferenceSet){
				// retrieving the ringtone preferences
				String ringtoneURI = getRingTonePreferences(context, notificationType);

				// Played on the music stream and prepared synchronously, so a remote or slow URI
				// blocks the calling thread.
				mediaPlayer = new MediaPlayer();

				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(context, Uri.parse(ringtoneURI));

				mediaPlayer.prepare();
			}
			else{
				// Job notifications use the job-offer clip, and every other type uses the error
				// clip.
				int resId = R.raw.error;
				
				if(notificationType == JOB_NOTIFICATION)
					resId = R.raw.job_offer;
				
				mediaPlayer = MediaPlayer.create(context, resId);
			}
			
			if(repeat == REPEAT)
				mediaPlayer.setLooping(true);
			else
				mediaPlayer.setLooping(false);
		}
		
		return mediaPlayer;
	}
	
	/**
	 * Starts vibration immediately and returns the Vibrator so the caller can cancel it later; it
	 * returns null when no branch obtained one. With the custom switch on, the stored level is
	 * used and vibeLevel is ignored; otherwise vibeLevel drives the pattern and the system ringer
	 * vibrate setting decides whether to vibrate.
	 */
	public static Vibrator getVibrator(Context context, int notificationType, int repeat, int vibeLevel) {
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		int vibrateSetting = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		Vibrator vibrator = null;
		
		boolean isPreferenceSet = getCustomNotificationPreferences(context, notificationType);

		// Custom path: vibrates in normal or vibrate ringer mode, and only if that type's vibrator
		// preference is on.
		if(isPreferenceSet){
			if(ringerMode == AudioManager.RINGER_MODE_NORMAL ||
				ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
			
				if(getVibratorPreferences(context, notificationType)) {
					try{
						vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
						
						if(vibrator != null){							
							// Exceptions from reading preferences or from the vibrator are caught
							// and only logged, so vibration failure never stops the caller.
							vibrator.vibrate(getVibratorPattern(getVibrationLevelPreferences(context, notificationType)), repeat);
						}
					}catch (Exception e) {
						Log.e(TAG, "Vibrator not available");
					}
				}
			}
		}
		else{
			// System path: "always vibrate" applies only in normal mode, while "vibrate only when
			// silent" applies in both normal and vibrate modes. Silent mode never vibrates here.
			if(vibrateSetting == AudioManager.VIBRATE_SETTING_ON && ringerMode == AudioManager.RINGER_MODE_NORMAL) {
				vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
				
				if(vibrator != null)
					vibrator.vibrate(getVibratorPattern(vibeLevel), repeat);
				
			}
			else if(vibrateSetting == AudioManager.VIBRATE_SETTING_ONLY_SILENT &&
					(ringerMode == AudioManager.RINGER_MODE_NORMAL ||
					 ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
				vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
				
				if(vibrator != null)
					vibrator.vibrate(getVibratorPattern(vibeLevel), repeat);
			}
		}
		
		return vibrator;
	}

	/**
	 * Runs only when the type's custom switch is on, and then always plays the job-offer clip
	 * regardless of type.
	 */
	public static void playNotification(int notificationType, Context context) {
		if(getCustomNotificationPreferences(context, notificationType)) {

			int resId = R.raw.job_offer;

			// The previous player is overwritten without being released; StopNotification releases
			// only the latest one.
			mMediaPlayer = MediaPlayer.create(context, resId);
			mMediaPlayer.start();

			// Loops the long pattern until StopNotification cancels it, and does nothing unless
			// init has set the vibrator.
			vibrate();
		}
	}

	/**
	 * Patterns use the Vibrator format: the first entry is the start delay, then on and off
	 * durations in milliseconds alternate.
	 */
	private static long[] getVibratorPattern(int vibrationLevel) {
		long[] vibratorPattern = null;
		
		// Any level other than the three constants falls through and returns null.
		switch(vibrationLevel) {
		case VIBRATOR_SHORT:
			vibratorPattern = getVibratorPatternShort();
			break;
		case VIBRATOR_MEDIUM:
			vibratorPattern = getVibratorPatternMedium();
			break;
		case VIBRATOR_LONG:
			vibratorPattern = getVibratorPatternLong();
			break;
		}
		
		return vibratorPattern;
	}
	
	/**
	 * Starts at once and totals 6300 ms, ending with a 1000 ms buzz.
	 */
	private static long[] getVibratorPatternLong() {
		return new long[]{
			0, 200, 200, 200, 200, 200, 500, 500, 200, 500, 200, 500, 500, 200, 200, 200, 200, 200, 1000
		};
	}

	/**
	 * Starts at once: 500 ms on, 300 ms off, then 1000 ms on.
	 */
	private static long[] getVibratorPatternShort() {
		return new long[]{0, 500, 300, 1000};
	}
	
	private static long[] getVibratorPatternMedium() {
		return new long[]{
			0, 200, 100, 200, 100, 200, 100, 500, 300, 500, 600, 1000
		};
	}
	
	/**
	 * Uses REPEAT, so the pattern keeps restarting until vibrator.cancel() is called.
	 */
	private static void vibrate() {
		if(vibrator != null){
			long[] vibratorPattern = getVibratorPattern(NotificationHelper.VIBRATOR_LONG);
			vibrator.vibrate(vibratorPattern, REPEAT);
		}
	}
	
	/**
	 * After release the player cannot be reused, so a later playNotification must create a new
	 * one, as it already does.
	 */
	public static void StopNotification() {
		if(mMediaPlayer != null)
			mMediaPlayer.release();
		if(vibrator != null)
			vibrator.cancel();
	}
	

	/**
	 * Gets user-defined ringtone preferences for various alerts/notifications
	 * */
	private static String getRingTonePreferences(Context context, int notificationType) {
		// Only messenger, job and alert types have a ringtone key; the CMS service type returns
		// null.
		String ringTonePref = null;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		switch(notificationType) {
		case MESSENGER_NOTIFICATION:
			ringTonePref = prefs.getString("pref.messenger.ringtone.uri", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
			break;
		case JOB_NOTIFICATION:
			ringTonePref = prefs.getString("pref.job.ringtone.uri", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
			break;
		case ALERT_OR_ERROR:
			String aKey = context.getString(R.string.pref_error_ringtone_key);
			ringTonePref = prefs.getString(aKey, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
			break;
		}

		return ringTonePref;
	}

	/**
	 * Gets user-defined LED preferences for various alerts/notifications
	 * */
	private static boolean getLEDPreferences(Context context, int notificationType) {
		// Only messenger notifications have an LED preference; every other type reports false.
		boolean ledPref = false;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		switch(notificationType) {
		case MESSENGER_NOTIFICATION:
			ledPref = prefs.getBoolean("pref.messenger.led", false);
			break;
		}

		return ledPref;
	}
	
	
	/**
	 * Gets user-defined vibrator preferences for various alerts/notifications
	 * */
	private static boolean getVibratorPreferences(Context context, int notificationType) {
		boolean vibratorPref = false;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		switch(notificationType) {
		case MESSENGER_NOTIFICATION:
			vibratorPref = prefs.getBoolean("pref.messenger.vibrator", false);
			break;
		case JOB_NOTIFICATION:
			vibratorPref = prefs.getBoolean("pref.job.vibrator", false);
			break;
		case ALERT_OR_ERROR:
			String aKey = context.getString(R.string.pref_error_vibrator_key);
			vibratorPref = prefs.getBoolean(aKey, false);
			break;
		}
		
		return vibratorPref;
	}
	
	
	/**
	 * Gets user-defined vibrator level preferences for various alerts/notifications out of SHORT, MEDIUM, LONG
	 * */
	private static int getVibrationLevelPreferences(Context context, int notificationType) {
		// Stays 0 for types without a level key, and 0 maps to no vibration pattern.
		int vibrationLevel = 0;   // No vibration strength

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		switch(notificationType) {
		case MESSENGER_NOTIFICATION:
			String mKey = context.getString(R.string.pref_messenger_vibration_level_key);
			// Stored as a string preference, so it is parsed here; for example "2" becomes
			// VIBRATOR_MEDIUM.
			vibrationLevel = Integer.valueOf(prefs.getString(mKey, "0"));
			break;
		case JOB_NOTIFICATION:
			String jKey = context.getString(R.string.pref_job_vibration_level_key);
			vibrationLevel = Integer.valueOf(prefs.getString(jKey, "0"));
			break;
		case ALERT_OR_ERROR:
			String aKey = context.getString(R.string.pref_error_vibration_level_key);
			vibrationLevel = Integer.valueOf(prefs.getString(aKey, "0"));
			break;
		}

		return vibrationLevel;
	}

	
	/**
	 * Gets user-defined alert/notification preference switch
	 * */
	private static boolean getCustomNotificationPreferences(Context context, int notificationType) {
		// This is the master switch that every other preference getter depends on: when false,
		// callers use system defaults or built-in sounds instead.
		boolean isPreferenceSet = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Get switch preference - on or off
		switch(notificationType) {
		case MESSENGER_NOTIFICATION:
			isPreferenceSet = prefs.getBoolean("pref.msg.custom.notification", false);
			break;
		case JOB_NOTIFICATION:
			isPreferenceSet = prefs.getBoolean("pref.job.custom.notification", false);
			break;
		case ALERT_OR_ERROR:
			String key = context.getString(R.string.pref_error_custom_notification_key);
			isPreferenceSet = prefs.getBoolean(key, false);
			break;
		}

		return isPreferenceSet;
	}

	
	/**
	 * Adjust pending notification count
	 * */
	private static void setPendingNotification(Notification notification, int notificationType) {
		// Only messenger notifications are counted; for example, three posts without a clear show
		// 1, 2 and then 3.
		switch(notificationType) {
		case MESSENGER_NOTIFICATION:
			notification.number = ++pendingMessages;
			break;
		}
	}


	/**
	 * Clears pending notifications
	 * */
	private static void clearPendingNotification(int notificationType) {
		// Called by clearNotification, so cancelling the messenger notification restarts its
		// count.
		switch(notificationType) {
		case MESSENGER_NOTIFICATION:
			pendingMessages = 0;
			break;
		}
	}


	/**
	 * Cancels all pending notifications
	 * */
	public static void clearAllNotifications(Context context) {
		NotificationManager notManager =
			(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notManager.cancelAll();

		// The counter is reset along with the cancel, matching clearNotification for the messenger
		// type.
		pendingMessages = 0;
	}
}
