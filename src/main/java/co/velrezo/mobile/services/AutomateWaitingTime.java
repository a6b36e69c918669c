package co.velrezo.mobile.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.Job;
import co.velrezo.mobile.data.PDASettings;
import co.velrezo.mobile.locationpoller.ICmsLocationProvider;
import co.velrezo.mobile.locationpoller.LocationPollerHelper;
import co.velrezo.mobile.locationpoller.LocationPollerResult;
import co.velrezo.mobile.locationpoller.OnLocationChangeListener;

import org.json.JSONObject;

/**
 * Starts the current job's extra waiting time once the cab has stayed within the distance
 * threshold for WaitingStartTime seconds. Stops it when the cab moves beyond the threshold again.
 */
public class AutomateWaitingTime extends Service {

	String fileContents = "";
	JSONObject object = null;
	private Job currentJob = null;
	private ICmsLocationProvider objCmsLocationProvider;

	boolean isBinded = false;
	private boolean isFirstLocation = true;
	private Location previousLocation;
	private long previousTime;


	/**
	 * Whole seconds between two millisecond timestamps, with the remainder truncated. For example,
	 * 4,999 ms gives 4.
	 */
	private int getTimeDifference(long previousTime, long currentTime) {
		long diff = currentTime - previousTime;
		diff = diff / 1000; // convert it to seconds

		return (int) diff;
	}

	private OnLocationChangeListener objOnLocationChangeListener = new OnLocationChangeListener() {

		// True while a reference point for the current stationary period is set. Cleared when the
		// cab moves beyond the threshold.
		boolean inRange = false;

		@Override
		public void LocationChange(LocationPollerResult locationPollerResult) {

			Location  currentPDALocation = locationPollerResult.getLocation();
			long currentTime = System.currentTimeMillis();

			// Without a current job there is no wait to start or stop.
			if (currentJob == null)
				return;

			// A fix of exactly 0,0 is treated as invalid. It is dropped without touching the
			// reference point.
			if (currentPDALocation == null || (currentPDALocation.getLatitude() == 0 && currentPDALocation.getLongitude() == 0)) {
				Log.d("CMS App error", "Location is null or Lat/Lng value is zero");
				return;
			}

			// The first valid fix only sets the reference point, because distance and elapsed time
			// need two fixes.
			if (isFirstLocation) {
				previousLocation = currentPDALocation; // set The first Position
				previousTime = currentTime;

				Log.d("CMS wait service", "First loc: time, location: " + previousTime + "," + previousLocation);
				isFirstLocation = false;
			} else {

				// Distance in metres from the reference point. It is compared against
				// PDASettings.get_DistanceChangedThreshold().
				double distanceTraveled_m = currentPDALocation.distanceTo(previousLocation);
				int diffrence = getTimeDifference(previousTime, currentTime);

				Log.d("CMS wait service", "Distance and time: " + distanceTraveled_m + "," + diffrence);

				// --	first time condition check only
				if (distanceTraveled_m <= PDASettings.get_DistanceChangedThreshold()) {
					// when cab is not moving i.e. after arriving at pickup
					if (!inRange) {
						// set values first time
						previousLocation = currentPDALocation; // set The first Position
						previousTime = currentTime;
						inRange = true;
					}

					// -- time and distance check continue
					if (diffrence >= PDASettings.WaitingStartTime() && currentJob.is_IsExtraWaitingTimeStarted() == false) {

						// The started flag checked above keeps later stationary fixes from
						// restarting the wait.
						ClientData.setPositionChanged(false);
						startWaiting(currentTime);
						Toast.makeText(getApplicationContext(), "Wait Time Started", Toast.LENGTH_LONG).show();
					}
				} 
				else if (distanceTraveled_m > PDASettings.get_DistanceChangedThreshold() && currentJob.is_IsExtraWaitingTimeStarted()) {
					// -- and when cab starts moving

					ClientData.setPositionChanged(true);
					// Stopping before the toast lets getTotalWaitTime see the stored extra waiting
					// and the cleared started flag.
					stopWaiting();
					Toast.makeText(getApplicationContext(), "Wait Time Stopped. Total Wait Time: " + getTotalWaitTime(), Toast.LENGTH_LONG).show();
					inRange = false;
				}
				else if (distanceTraveled_m > PDASettings.get_DistanceChangedThreshold() && inRange) {
					// -- when cab starts moving and values are not set -  single time only
					inRange = false;
				}

				// While no wait runs, the reference follows every fix, so a stop is timed from the
				// last fix before it. During a wait the reference stays at the stop point, so
				// moving away from it ends the wait.
				if ((inRange == false) && (currentJob.is_IsExtraWaitingTimeStarted() == false)) // check whether wait timer has started 
				{
					// -- set values most of the times again
					previousLocation = currentPDALocation;
					previousTime = currentTime;
				}
			}
		}
	};

	private void addLocationChangeListener() {
		// With fixes every 5 seconds, the wait starts within about 5 seconds of reaching
		// WaitingStartTime.
		objCmsLocationProvider.setLocationTransmitSecondsInterval(5);

		if (!objCmsLocationProvider.addListener(this, objOnLocationChangeListener)) {
			Log.e("------cms service wait", "Unable to add Listener to Location Provider");
		}
	}

	private void removeLocationChangeListener() {
		objCmsLocationProvider.removeListener(this);
	}

	public AutomateWaitingTime() {

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d("CMS  wait service", "created");

		currentJob = ClientData.getCurrentJob();
		if (currentJob == null)
			Log.d(".......Wait Service CMS", "null!");
		try {

			objCmsLocationProvider = LocationPollerHelper.getCmsLocationProvider(this, objOnLocationChangeListener);
			addLocationChangeListener();
			Log.d("----------CMS wait service", "Successs!");
		} catch (Exception ex) {
			Log.d("-------CMS Wait Service Prob", ex.getMessage());
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		currentJob = ClientData.getCurrentJob();
		// Every start refreshes the job and provider. The listener itself is added only in
		// onCreate.
		objCmsLocationProvider = LocationPollerHelper.getCmsLocationProvider(this, objOnLocationChangeListener);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Stopping first stores a running wait into the job before location updates end.
		stopWaiting();	
		removeLocationChangeListener();
	}

	private void startWaiting(long startTime) {

		currentJob.set_IsExtraWaitingTimeStarted(true);
		currentJob.set_startExtraWaitingTime(startTime);

		sendMessageToActivity("Start");
	}

	private void stopWaiting() {
		if (currentJob != null && currentJob.is_IsExtraWaitingTimeStarted()) // if not null and started
		{
			int totalWaitInSec = currentJob.getTotalWaitingTimeInSec();
			currentJob.set_extraWaiting(totalWaitInSec);

			currentJob.set_IsExtraWaitingTimeStarted(false);

			sendMessageToActivity("Stop");
		}
	}

	/**
	 * Formats the wait as m:ss, never below the job's base get_waitTime() minutes. For example,
	 * with waitTime 3 a running wait of 150 s shows "3:00", and 200 s shows "3:20".
	 */
	private String getTotalWaitTime() { 
		long diffInMilliSec = 0;

		// when neither job Wait time started nor set before
		if (!currentJob.is_IsExtraWaitingTimeStarted() && currentJob.get_extraWaiting() == 0 && (currentJob.get_waitTime() * 60) > 0)
			diffInMilliSec = 60 * 1000L * currentJob.get_waitTime();// (1 min = 60 sec * 1000 milliseconds).
		else if (!currentJob.is_IsExtraWaitingTimeStarted() && currentJob.get_extraWaiting() > 0) // when job custom wait time is set and is changed after then
			diffInMilliSec = 1000L * ((currentJob.getTotalWaitingTimeInSec() < (60 * currentJob.get_waitTime())) ? (60 * currentJob.get_waitTime()) : currentJob.get_extraWaiting());

		if (currentJob.is_IsExtraWaitingTimeStarted())
			diffInMilliSec = 1000L * ((currentJob.getTotalWaitingTimeInSec() < (60 * currentJob.get_waitTime())) ? (60 * currentJob.get_waitTime()) : currentJob.getTotalWaitingTimeInSec());

		// Long division, so diffInSec always holds whole seconds.
		double diffInSec = (diffInMilliSec / 1000);
		double minsdiff = diffInSec / 60;
		double secdiff = diffInSec % 60;

		int minsdiffint = (int) minsdiff;
		int secdiffint = (int) secdiff;

		// Pads the seconds to two digits. For example, 65 s gives "1:05".
		if (secdiffint < 10)
			return (minsdiffint + ":0" + secdiffint);
		else
			return (minsdiffint + ":" + secdiffint);
	}

	private void sendMessageToActivity(String message) {
		Intent msgIntent = new Intent("WaitTimer");
		sendLocationBroadcast(msgIntent, message);		
	}

	/**
	 * Local "WaitTimer" receivers get "status" as "Start" or "Stop", together with the reference
	 * point's coordinates once a fix has set it.
	 */
	private void sendLocationBroadcast(Intent intent, String message) {

		intent.putExtra("status", message);
		// Before the first fix there is no reference point, and the coordinates are left out.
		if (previousLocation != null) {
			intent.putExtra("lastlocationLat", previousLocation.getLatitude());
			intent.putExtra("lastlocationLong", previousLocation.getLongitude());
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
