/*
 * Polls the Android LocationManager for fixes on a worker thread, and passes each fix, or a
 * timeout error with the last known fix, through locationCallback to fireCallback.
 * startLocationPoller builds the provider list and timeout, then posts mUpdateLocationTask to a
 * handler on the calling thread, and that task starts a PollerThread. While isStarted is set, a
 * finished thread schedules the next poll through reSchedule, so polling repeats until
 * stopLocationPoller clears the flag and close drops the handler. With the restart preference on,
 * pollarMonitorTask checks every 45 s and restarts the thread when callbacks go stale or the
 * thread has run too long.
 */
package co.velrezo.mobile.locationpoller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.cms_common.util.DateUtil;
import co.velrezo.mobile.CMSPreferencesUtil;
import co.velrezo.mobile.data.PDASettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Provider of Location is the implementation of service that can give repeatedly the location data before/after a certain time interval.
 */
public class CmsLocationProvider extends CmsLocationProviderAbstract {

	
	/**
	 * Stamped by every locationCallback, timeout bundles included, and read by pollarMonitorTask
	 * to decide whether callbacks have gone stale.
	 */
	protected Date Last_Location_Time;
	/**
	 * Static, and overwritten from preferences in startLocationPoller, so the last value read
	 * holds for every instance.
	 */
	private static int GPSValidityInSec = 60;   
	private static final int ThreadMonitoringInterval = 45 * 1000;
	/**
	 * In seconds, because it is compared with DateUtil.getDifferenceInSecs.
	 */
	private static final int pollerThreadRestartThreshold = 15*60;  // 15 Mins 
	
	/**
	 * Set by startPollerThread and by the monitor's long-run branch.
	 */
	protected Date pollerThreadStartTime;
	

	/**
	 * One polling run: onPreExecute registers mListener and arms onTimeout, fixes arrive on
	 * mListener, and the thread's end lets onPostExecute schedule the next poll.
	 */
	private class PollerThread extends WakefulThread {
		private LocationManager locationManager;
		private LocationPollerParameter locationPollerParameter;

		PollerThread(LocationManager locationManager, LocationPollerParameter locationPollerParameter) {
			super("CmsLocationProvider-PollerThread");
			this.locationManager = locationManager;
			this.locationPollerParameter = locationPollerParameter;
		}

		PollerThread(PowerManager.WakeLock wakeLock, LocationManager locationManager, LocationPollerParameter locationPollerParameter) {
			super(wakeLock, "LocationPoller-PollerThread");
			this.locationManager = locationManager;
			this.locationPollerParameter = locationPollerParameter;
		}

		@Override
		protected void onPreExecute() {
			Log.i(TAG, "onPreExecute");
			// If registration fails the thread quits at once, and onPostExecute still reschedules
			// while the poller is started.
			if (!this.tryNextProvider()) {
				quit();
			}
		};

		@Override
		protected void onPostExecute() {
			try {
				// Cancelling the pending onTimeout keeps it from firing after the listener is
				// removed and acting on a finished thread.
				if (handler != null) {
					handler.removeCallbacks(onTimeout);
					handler = null;
				}

				if (locationManager != null) {
					locationManager.removeUpdates(mListener);
				}

			} catch (Exception e) {
				Log.e(TAG, "onPostExecute >> ", e);
			} finally {
				// If the poller is still meant to run, schedule it again.
				if (isStarted) {
					Log.w(TAG, "onPostExecute >> unexpected termination of LocationPoller .. reSchedule()");
					reSchedule();
				} else {
					Log.i(TAG, "onPostExecute >> exit.");
				}
			}

			super.onPostExecute();
		} // end of onPostExecute();

		/**
		 * Posts onTimeout to the main looper, not the poller's, whichever thread constructs the
		 * PollerThread (a restart may come from a socket thread that has no looper).
		 */
		private Handler handler = new Handler(android.os.Looper.getMainLooper());

		private Runnable onTimeout = new Runnable() {
			public void run() {
				Bundle bundle = null;

				// The current request is stopped before another provider is tried or the error is
				// reported, so two registrations never overlap on mListener.
				locationManager.removeUpdates(mListener);

				// On the last (or only) attempt the timeout is reported as an error bundle
				// carrying the last known fix of the current provider. With the criteria request
				// that is always index 0, GPS. The thread then ends, and onPostExecute schedules
				// the next poll.
				if (isTriedAllProviders()) {
					bundle = new Bundle();
					bundle.putString("co.dorvalin.cmsmobile.locationpoller.EXTRA_ERROR", "Timeout!");
					bundle.putParcelable("co.dorvalin.cmsmobile.locationpoller.EXTRA_LASTKNOWN", locationManager.getLastKnownLocation(getCurrentProvider()));

					locationCallback(bundle);
					quit();
				} else {
					// Before API 9 the next entry of the providers array is tried. For example,
					// GPS times out, then network is registered with a fresh timeout.
					currentLocationProviderIndex++;

					if (!tryNextProvider()) {
						// If the next provider cannot be registered, the next poll is scheduled
						// directly and this thread ends.
						reSchedule();
						quit();
					}
				}
			}
		};

		/**
		 * Index into the providers array. It starts at 0 and advances only on a timeout, and only
		 * while isTriedAllProviders is false, so getCurrentProvider stays in range.
		 */
		private int currentLocationProviderIndex;

		@SuppressLint("MissingPermission")
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		private boolean tryNextProvider() {
			try {
				// On API 9+ a single request by DEFAULT_CRITERIA replaces the provider list, with
				// a 500 ms minimum interval and a 5 m minimum distance. Updates are delivered on
				// this thread's looper.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) { //requires API 9+
					 locationManager.requestLocationUpdates(500, 5, DEFAULT_CRITERIA, mListener, getLooper());
				} else {
				locationManager.requestLocationUpdates(getCurrentProvider(), 500, 5, mListener);
				}
				// The timeout starts counting once the request is registered, and the first fix
				// cancels it.
				handler.postDelayed(onTimeout, locationPollerParameter.getTimeout());
				return true;
			} catch (NullPointerException e) {
				Log.d(TAG, e.toString());
				return false;
			} catch (IllegalArgumentException e) {
				Log.d(TAG, e.toString());
				return false;
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				return false;
			}

		}

		private String getCurrentProvider() {
			return locationPollerParameter.getProviders()[currentLocationProviderIndex];
		}

		private boolean isTriedAllProviders() {
			boolean bReturn = true;

			// The criteria request is the only attempt, so on API 9+ every timeout counts as the
			// final one.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				return bReturn;
			}

			// For example, with three providers the last index is 2: timeouts at 0 and 1 move on,
			// and a timeout at 2 reports the error.
			if (currentLocationProviderIndex != locationPollerParameter.getProviders().length - 1) {
				bReturn = false;
			}

			return bReturn;
		}

		private LocationListener mListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// The first fix cancels the timeout. Later fixes keep arriving on the same
				// registration and each is passed on, because the thread is not quit here.
				handler.removeCallbacks(onTimeout);
				Bundle bundle = null;

				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(location.getTime());
				Date date = c.getTime();
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				String formatted = fmt.format(date);
				Log.v(TAG, "New location found from Provider : " + location.getProvider() + " of Accuracy : " + location.getAccuracy() + " Lat/Lng : " + location.getLatitude() + "," + location.getLongitude() + ", Time : " + formatted);

				bundle = new Bundle();
				bundle.putParcelable("co.dorvalin.cmsmobile.locationpoller.EXTRA_LOCATION", location);

				locationCallback(bundle);
			}

			@Override
			public void onProviderDisabled(String provider) {
				Log.i(TAG, "onProviderDisabled : " + provider);
				// Any change in a provider's enabled state ends the thread. While started,
				// onPostExecute then reschedules, and the next poll registers afresh.
				quit();
			}

			@Override
			public void onProviderEnabled(String provider) {
				Log.i(TAG, "onProviderEnabled : " + provider);

				quit();
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};

	} // end of private class PollerThread extends WakefulThread...

	// end of private class PollerThread.
	// ---------------------------------------------------------------------------------------------------------

	private final String TAG = "CmsLocationProvider";

	/**
	 * Read by onPostExecute to decide whether a finished thread schedules another poll.
	 */
	private boolean isStarted;

	private PollerThread pollerThread;
	/**
	 * Bound to the thread that called startLocationPoller. Close sets it to null, which turns
	 * reSchedule into a no-op.
	 */
	private Handler mHandler = null;
	private LocationPollerParameter parameter = null;
	protected Handler pollerThreadMonitorHandler = null;

	
	/**
	 * Builds DEFAULT_CRITERIA from preferences at once, which also sends any last known fix
	 * through locationCallback.
	 */
	public CmsLocationProvider(Context context, OnLocationChangeListener listener) {
		super(context, listener, CmsLocationProviderType.Android);

		isStarted = false;

		setPreferenceCriteria();
	}

	private Runnable mUpdateLocationTask = new Runnable() {
		@Override
		public void run() {
			try {
				// Does nothing when a live poller thread already exists.
				startPollerThread();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	};
	
	private Runnable pollarMonitorTask = new Runnable() {

		@Override
		public void run() {
		    try {
		    	Date currentDate = new Date();
		    	// For example, with GPSValidityInSec at 60 and the last callback 70 s ago, the
		    	// thread is restarted. Resetting Last_Location_Time first gives the new thread a
		    	// full window before the next check.
		    	if (DateUtil.getDifferenceInSecs(currentDate,Last_Location_Time)  > GPSValidityInSec) {
		    		Log.w(TAG, "Restarting Pollar Thread");
		    		Last_Location_Time = new Date();
		    		restartPollerThread();
		    	}
		    	else if (DateUtil.getDifferenceInSecs(currentDate,pollerThreadStartTime)  > pollerThreadRestartThreshold) {
		    		Log.w(TAG, "Restarting Pollar Thread after 15 mins");
		    		pollerThreadStartTime = new Date();
		    		restartPollerThread();
		    	}
		    	
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		    finally {
		    	// Re-posted in finally so that a failed check does not end monitoring. Only close
		    	// removes this callback.
		    	pollerThreadMonitorHandler.postDelayed(this,ThreadMonitoringInterval);
		    }
		}		
	};

	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void setPreferenceCriteria() {
		try
		{
		    Criteria criteria = new Criteria();
		    // Speed, horizontal and vertical accuracy are set only on API 9+.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		    {
		    	criteria.setSpeedAccuracy(getAccuracyPowerPreferenceValue(CMSPreferencesUtil.getInstance(context).getGpsAccuracySpeed()));
		    	criteria.setHorizontalAccuracy(getAccuracyPowerPreferenceValue(CMSPreferencesUtil.getInstance(context).getGpsAccuracyHorizontal()));
		    	criteria.setVerticalAccuracy(getAccuracyPowerPreferenceValue(CMSPreferencesUtil.getInstance(context).getGpsAccuracyVertical()));
		    }
		    criteria.setPowerRequirement(getPowerPreferenceValue(CMSPreferencesUtil.getInstance(context).getGpsPowerRequirement()));
		    criteria.setAccuracy(getAccuracyPreferenceValue(CMSPreferencesUtil.getInstance(context).getGpsAccuracy()));

		    criteria.setAltitudeRequired(CMSPreferencesUtil.getInstance(context).getGpsAltitudeRequirement());
		    criteria.setBearingRequired(CMSPreferencesUtil.getInstance(context).getGpsBearingRequirement());
		    criteria.setCostAllowed(CMSPreferencesUtil.getInstance(context).getGpsCostRequirement());

		    // DEFAULT_CRITERIA is replaced only when every preference read succeeds. On an
		    // exception the earlier value stays and no last known fix is sent.
		    DEFAULT_CRITERIA = criteria;
		    
		    setLastKnownLocation();
	  }
		catch (Exception e)
		{
			Log.e(TAG,e.getMessage());
		}
		
	}

	private void setLastKnownLocation() {
		Log.e(TAG,"setLastKnownLocation called");
		Location location = getLocation();
		
		if (location == null) {
			Log.e(TAG,"LastKnownLocation is Null");
			return;
		}

	    Calendar c = Calendar.getInstance();
	    c.setTimeInMillis(location.getTime());
	    Date date = c.getTime();
	    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	    String formatted = fmt.format(date);
	    
	    // Uses the same path as live updates, so the accuracy filter and the Last_Location_Time
	    // stamp apply here too.
	    Bundle bundle = new Bundle();
		bundle.putParcelable("co.dorvalin.cmsmobile.locationpoller.EXTRA_LOCATION", location);
		locationCallback(bundle);
	}

	private int getAccuracyPreferenceValue(String value) {
		int returnFlag = 0;

		// Any value other than ACCURACY_COARSE (ignoring case) yields ACCURACY_FINE. A null
		// preference throws, and setPreferenceCriteria catches it.
		if (value.equalsIgnoreCase("ACCURACY_FINE")) {
			returnFlag = Criteria.ACCURACY_FINE;
		} else if (value.equalsIgnoreCase("ACCURACY_COARSE")) {
			returnFlag = Criteria.ACCURACY_COARSE;
		}
		else
		{
			returnFlag = Criteria.ACCURACY_FINE;
		}
			
		return returnFlag;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private int getAccuracyPowerPreferenceValue(String value) {
		// Unrecognised values stay 0, which is the value of Criteria.NO_REQUIREMENT.
		int returnFlag = 0;

		if (value.equalsIgnoreCase("ACCURACY_HIGH")) {
			returnFlag = Criteria.ACCURACY_HIGH;
		} else if (value.equalsIgnoreCase("ACCURACY_MEDIUM")) {
			returnFlag = Criteria.ACCURACY_MEDIUM;
		} else if (value.equalsIgnoreCase("ACCURACY_LOW")) {
			returnFlag = Criteria.ACCURACY_LOW;
		} else if (value.equalsIgnoreCase("NO_REQUIREMENT")) {
			returnFlag = Criteria.NO_REQUIREMENT;
		}
			
		return returnFlag;
	}

	private int getPowerPreferenceValue(String value) {
		// Unrecognised values stay 0, which is the value of Criteria.NO_REQUIREMENT.
		int returnFlag = 0;

		if (value.equalsIgnoreCase("POWER_HIGH")) {
			returnFlag = Criteria.POWER_HIGH;
		} else if (value.equalsIgnoreCase("POWER_MEDIUM")) {
			returnFlag = Criteria.POWER_MEDIUM;
		} else if (value.equalsIgnoreCase("POWER_LOW")) {
			returnFlag = Criteria.POWER_LOW;
		} else if (value.equalsIgnoreCase("NO_REQUIREMENT")) {
			returnFlag = Criteria.NO_REQUIREMENT;
		}
			
		return returnFlag;
	}
	
	
	// ---------------------------------------------------------------------------------------------------------
	// public interface.
	@Override
	public synchronized void resetTimer() {
		// Replaces the poller thread with a new one, which registers and arms its timeout afresh.
		restartPollerThread();
	}
	
	@Override
	public synchronized void startLocationPoller() {
		// Without a LocationManager nothing is scheduled and isStarted stays false.
		if (locationManager != null) {
			Bundle bundle = new Bundle();
			// A new parameter object is made on each start, since close sets the old one to null.
			parameter = new LocationPollerParameter(bundle);
			
			if ( ENABLE_NETWORK_PROVIDER)
			{
				Log.w(TAG, "Network Location provider is enable.");
				// GPS comes first in both lists, so index 0 is always GPS.
				parameter.setProviders(new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER });
			}
			else
			{
				Log.w(TAG, "Network Location provider is disable.");
				parameter.setProviders(new String[] { LocationManager.GPS_PROVIDER });
			}
			
	
			parameter.setTimeout(TIMEOUT);
	
			// new Handler() binds to the calling thread's looper, so this method must be called on
			// a thread that has one. The first poll starts there with no delay.
			mHandler = new Handler();
			mHandler.postDelayed(mUpdateLocationTask, 0);
	
			if (CMSPreferencesUtil.getInstance(context).getGpsRestartTweak() )
			{
				// Stamped now so that the first check, 45 s later, measures from the start.
				Last_Location_Time = new Date();
				GPSValidityInSec = CMSPreferencesUtil.getInstance(context).getGpsRestartTweakTimeout(); 
				// Start the monitoring thread.
				pollerThreadMonitorHandler = new Handler();
				pollerThreadMonitorHandler.postDelayed(pollarMonitorTask, ThreadMonitoringInterval);
	
				Log.w(TAG, "GPS Restart Tweak started and validity is "+GPSValidityInSec);
			}
	
			
			// Set before the posted task can run, because that task runs on this thread's looper
			// only after this method returns.
			isStarted = true;
	
			Log.d(TAG, "startLocationPoller Executed.");
		} else {
			Log.d(TAG, "Location Provider is not available.");
		}
	}

	@Override
	public synchronized void stopLocationPoller() {
		// Cleared before close so that the thread stopped there does not reschedule in
		// onPostExecute.
		isStarted = false;
        Log.d(TAG, "stopLocationPoller started.");
		close();

        Log.d(TAG, "stopLocationPoller completed.");
	}

	
	// ---------------------------------------------------------------------------------------------------------
	// private methods.

	private synchronized void restartPollerThread() {
		// stopPollerThread sets the reference to null, so startPollerThread always creates a new
		// thread even if the old one has not finished yet.
		stopPollerThread();
		startPollerThread();
	}

	
	private synchronized void startPollerThread() {
		try {
			if (pollerThread != null && pollerThread.isAlive()) {
			} else {
				pollerThread = new PollerThread(locationManager,parameter);
					pollerThread.start();
					// Starts the 900 s clock used by pollarMonitorTask.
					pollerThreadStartTime = new Date(); 
				}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private synchronized void stopPollerThread() {
		if (pollerThread != null)
		{
			try {
				pollerThread.quit();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			} finally 
			{
				// The reference is dropped even if quit throws, so a later start is never blocked
				// by a dead thread.
				pollerThread = null;
			}
		}
	}

	@SuppressWarnings("unused")
	private synchronized void cancleSchedule() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mUpdateLocationTask);
		}
	}

	private synchronized void reSchedule() {
		if (mHandler != null) {
			// LOCATION_TRANSMIT_INTERVAL_MS is added to uptimeMillis, so it is in
			// milliseconds; after close() it is 1000 * 15 = 15000, a 15 s delay.
			mHandler.postAtTime(mUpdateLocationTask, SystemClock.uptimeMillis() + LOCATION_TRANSMIT_INTERVAL_MS);
		}
	}

	private synchronized void close() 
	{
		try 
		{
			synchronized (lockListeners) 
			{
				if (mHandler != null) {
					// Removing the pending task together with nulling the handler means no further
					// poll can be posted.
					mHandler.removeCallbacks(mUpdateLocationTask);
					mHandler = null;
				}
				
				if(pollerThreadMonitorHandler != null)
				{
						 pollerThreadMonitorHandler.removeCallbacks(pollarMonitorTask);
					}
				if (listeners != null ) {
					listeners.clear();
				}
			
				stopPollerThread();

				parameter = null;
				
				// Restores the interval and timeout to 15000 ms and 60000 ms for the next start.
				LOCATION_TRANSMIT_INTERVAL_MS = 1000 * 15;
				TIMEOUT = 1000 * 60;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		Log.i(TAG, "Cms Location Provider closed");
	}

	private synchronized void locationCallback(Bundle bundle) {
		// Stamped before any filtering and for timeout bundles too, so the monitor counts a
		// reported timeout as activity.
		Last_Location_Time = new Date();
		
		try {
			LocationPollerResult result = new LocationPollerResult(this,bundle);
			Location tmpLocation = result.getLocation();
			
			// A result without a location always passes. With accuracy checking on, a fix passes
			// only if isBetterLocation accepts it against currentBestLocation.
			if (!PDASettings.isEnableLocationAccuracy() || tmpLocation == null
					|| isBetterLocation(result, tmpLocation, currentBestLocation)) {
				fireCallback(result, tmpLocation);
			} else {
				Log.d(TAG, "isBetterLocation >> isSignificantlyOlder");
			}

		} catch (Exception e) {
			Log.e(TAG, "fireCallback()", e);
		}

	}
	
	
}
