/*
 * Shows an alert that a bidding job is available, waking the screen and getting past the keyguard
 * while sound and vibration play. When the activity is launched with extras, onCreate starts the
 * job notification and schedules a timer for the policy job-reject timeout. The timer task and
 * both buttons stop the notification and cancel the timer before closing, and the view button also
 * opens the bidding jobs list. onResume wakes the screen, onPause gives back the wake lock and
 * keyguard, and onDestroy stops the notification again.
 */
package co.velrezo.mobile.activities;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import co.velrezo.cms_common.NotificationHelper;
import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.CMSApplication;
import co.velrezo.mobile.R;
import co.velrezo.mobile.data.PDASettings;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class BiddingJobAlertActivity extends Activity {
	private static final String TAG="BiddingJobAlertActivity";

	private Button btnOK;
	private Button btnViewBiddingJobs;

	//Timer for Accepting Job Offer
	private Timer jobOfferTimer;

	String operatorMessage;
	KeyguardManager.KeyguardLock keyguardLock;
	PowerManager.WakeLock mWakeLock;


	//Media Player
	MediaPlayer mediaPlayer;
	//Vibrator
	Vibrator vibrator;



	boolean isBinded=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Created before registeredUIEventHandlers so the click handlers can always cancel it.
		jobOfferTimer = new Timer();
		setContentView(R.layout.bidding_job_alert);		
		setTitle("");

		btnOK = (Button) findViewById(R.id.btnBiddingJobOK);
		btnViewBiddingJobs=(Button) findViewById(R.id.btnViewBiddingJobs);

		registeredUIEventHandlers();

		Intent i = getIntent();
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Bundle extras = i.getExtras();

		// Without extras no sound, vibration or timeout is started, and the alert stays until a
		// button is pressed.
		if(extras!=null){
			playNotification(NotificationHelper.JOB_NOTIFICATION, true, true, NotificationHelper.VIBRATOR_SHORT, NotificationHelper.REPEAT);
			// The policy value is the delay in milliseconds; Timer.schedule throws on a negative
			// delay.
			jobOfferTimer.schedule(jobOfferResponseTask(), PDASettings.get_JobRejectTimeout());
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	private void playNotification(int notificationType,boolean enableVibrate,boolean enableSound,int vibrationLevel,int repeat){
	
		if(enableSound){
			try {
				// Failures getting or starting the player are swallowed, so the alert still
				// appears, silently.
				mediaPlayer = NotificationHelper.getMediaPlayer(getBaseContext(), notificationType,repeat);
				if(mediaPlayer!=null){
					mediaPlayer.start();
				}
			} catch (IllegalArgumentException|SecurityException|IllegalStateException|IOException e) {
			}
		}

		if(enableVibrate){			
			// The returned vibrator is kept so stopNotification can cancel it.
			vibrator = NotificationHelper.getVibrator(getBaseContext(),notificationType,repeat,vibrationLevel);
		}
	}


	/**
	 * Synchronized because the timer thread and the UI thread can both call it; each field is set
	 * to null once stopped, so a repeated call skips it.
	 */
	private synchronized void stopNotification(){		

		if(mediaPlayer!=null){
			try {
				mediaPlayer.stop();
				// If stop or release throws IllegalStateException it is logged, and the player
				// field is still cleared.
				mediaPlayer.release();
			} catch (IllegalStateException e) {
				Log.e(TAG, e.getMessage());
			}
			mediaPlayer=null;
		}

		if(vibrator!=null){
			try {
				vibrator.cancel();
				vibrator=null;
			} catch (IllegalStateException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		wakeUpScreen();		
	}

	@Override
	protected void onPause()
	{
		CMSApplication.setCurrentAcitvityName(getClass().getName());
		try
		{
			// The wake lock and keyguard lock taken in wakeUpScreen are returned on every pause,
			// and the next onResume takes them again.
			if (mWakeLock !=null && mWakeLock.isHeld()) 
				mWakeLock.release();

			if( keyguardLock != null )
				keyguardLock.reenableKeyguard();
		}
		catch( Exception ex )
		{
			Log.e(TAG,"onPause()", ex );
		}
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		try{
			stopNotification();
		}
		catch(Exception e){
			Log.e(TAG,e.getMessage());
		}
		CMSApplication.removeCurrentAcitvityName(getClass().getName());
		super.onDestroy();
	}

	private void wakeUpScreen()
	{
		try{
			PowerManager localPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);

			KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
			// The keyguard is disabled only while it is showing, and a full wake lock is taken
			// only when the screen is off.
			if( keyguardManager.inKeyguardRestrictedInputMode() )
			{
				keyguardLock = keyguardManager.newKeyguardLock("JobOfferKeyGuardLock");
				keyguardLock.disableKeyguard();
			}

			if (!localPowerManager.isScreenOn()) 
			{
				mWakeLock = localPowerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "JobOfferWakeLock");
				mWakeLock.acquire();
			}

			Window window = getWindow();
			// These flags also show the activity over the lock screen and keep the screen on while
			// it is visible.
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
		catch(Exception e){
			Log.e(TAG,e.getMessage());
		}
	}

	private TimerTask jobOfferResponseTask() {
		//stop Media Player and vibrator after Job Accept Timeout
		return new TimerTask() {		
			@Override
			public void run() {
				// Runs on the timer thread when the job-reject timeout passes without a tap;
				// cancelling the timer from its own task is allowed.
				stopNotification();
				jobOfferTimer.cancel();
				finish();
			}
		};
	}

	//register UI event handlers
	protected  void registeredUIEventHandlers()
	{


		btnOK.setOnClickListener( new View.OnClickListener()
		{   
			@Override
			public void onClick(View v)
			{
				//Stop vibrator and music
				stopNotification();
				//stop Job Offer Timer
				jobOfferTimer.cancel();

				// The helper thread only posts finish back to the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						});

					}}, "BiddingJobOffer").start();
			}
		});

		btnViewBiddingJobs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnViewBiddingJobs.setEnabled(false);

				//Stop vibrator and music
				stopNotification();
				//stop Job Offer Timer
				jobOfferTimer.cancel();

				// finish only schedules the close, so the startActivity call after it still opens
				// the bidding jobs list.
				finish();
				startActivity(new Intent(BiddingJobAlertActivity.this,BiddingJobsActivity.class));
			}
		});

	}

}
