/*
 * Keeps a background thread receiving high-accuracy fused location updates through Google Play
 * services and hands each fix to the inherited listener callback. startLocationPoller posts
 * mUpdateLocationTask on a Handler, and that task starts a PollerThread, which connects a
 * GoogleApiClient, requests updates and routes each fix through locationCallback to fireCallback.
 * If the thread ends while the poller is still started, it reposts the task. An optional monitor,
 * enabled by a preference, restarts the thread when fixes go stale or the thread grows old, using
 * the shared Last_Location_Time and pollerThreadStartTime.
 */
package co.velrezo.mobile.locationpoller;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.cms_common.util.DateUtil;
import co.velrezo.mobile.CMSPreferencesUtil;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CmsGooglePlayServicesLocProvider extends CmsLocationProviderAbstract {

    private final String TAG = "CmsGooglePlayServicesLocProvider";
    private PollerThread pollerThread;
    private Handler mHandler = null;
    private boolean isStarted = false;
    private LocationRequest locationrequest;
    /**
     * Monitor period: 45 * 1000 = 45000 ms, so staleness is checked every 45 seconds.
     */
    private final static int ThreadMonitoringInterval = 45 * 1000;
    /**
     * In seconds, not ms: 15 * 60 = 900, so a thread older than 15 minutes is restarted even while
     * fixes still arrive.
     */
    private final static int pollerThreadRestartThreshold = 15 * 60;

    /**
     * Static, so it is shared by every instance; startLocationPoller overwrites the default of 60
     * seconds from preferences when the restart tweak is on.
     */
    private static int GPSValidityInSec = 60;

    protected Date pollerThreadStartTime;
    protected Date Last_Location_Time;
    protected Handler pollerThreadMonitorHandler = null;

    /**
     * Starts the thread only if none is alive; it does not repost itself, so it runs again only
     * through reSchedule or resetTimer.
     */
    private Runnable mUpdateLocationTask = new Runnable() {
        @Override
        public void run() {
            try {
                startPollerThread();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    };

    /**
     * A stale fix is checked before age, and both branches reset their timestamp before restarting
     * so the new thread gets a full window. Example with validity 60: a last fix 70 s ago
     * restarts; a fix 30 s ago with the thread started 901 s ago also restarts.
     */
    private Runnable pollarMonitorTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (DateUtil.getDifferenceInSecs(new Date(), Last_Location_Time) > GPSValidityInSec) {
                    Log.w(TAG, "Restarting Pollar Thread");
                    Last_Location_Time = new Date();
                    restartPollerThread();
                } else if (DateUtil.getDifferenceInSecs(new Date(), pollerThreadStartTime) > pollerThreadRestartThreshold) {
                    Log.w(TAG, "Restarting Pollar Thread after 15 mins");
                    pollerThreadStartTime = new Date();
                    restartPollerThread();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                // Reposted in finally so an exception in one check does not end the monitoring
                // loop.
                pollerThreadMonitorHandler.postDelayed(this, ThreadMonitoringInterval);
            }
        }
    };

    public CmsGooglePlayServicesLocProvider(Context context, OnLocationChangeListener listener) {
        super(context, listener, CmsLocationProviderType.GooglePlayServices);
    }

    @Override
    public void resetTimer() {
        // Removing first keeps at most one pending update task; since startPollerThread skips a
        // live thread, this only revives a dead one.
        cancleSchedule();
        reSchedule();
    }

    private synchronized void cancleSchedule() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateLocationTask);
        }
    }

    private synchronized void reSchedule() {
        if (mHandler != null) {
            // Same as posting with a delay of LOCATION_TRANSMIT_INTERVAL_MS; does nothing once
            // close has nulled mHandler.
            mHandler.postAtTime(mUpdateLocationTask, SystemClock.uptimeMillis() + LOCATION_TRANSMIT_INTERVAL_MS);
        }
    }

    @Override
    public void startLocationPoller() {
        Log.i(TAG, "startLocationPoller");
        // The Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one, and the posted tasks run on that thread.
        mHandler = new Handler();
        mHandler.postDelayed(mUpdateLocationTask, 0);

        if (CMSPreferencesUtil.getInstance(context).getGpsRestartTweak()) {
            Last_Location_Time = new Date();
            GPSValidityInSec = CMSPreferencesUtil.getInstance(context).getGpsRestartTweakTimeout();
            pollerThreadMonitorHandler = new Handler();
            pollerThreadMonitorHandler.postDelayed(pollarMonitorTask, ThreadMonitoringInterval);
            Log.w(TAG, "GPS Restart Tweak started and validity is " + GPSValidityInSec);
        }
        isStarted = true;
        Log.i(TAG, "startLocationPoller end");
    }

    @Override
    public void stopLocationPoller() {
        Log.i(TAG, "stopLocationPoller");
        // Cleared before close so a poller thread ending during shutdown sees false in
        // onPostExecute and does not reschedule.
        isStarted = false;
        close();
        Log.i(TAG, "stopLocationPoller end");
    }

    private synchronized void startPollerThread() {
        try {
            // Prevents a second concurrent thread when the task, resetTimer or the monitor call
            // this repeatedly.
            if ((pollerThread == null) || (!pollerThread.isAlive())) {

                // Updates every 5000 ms, accepted as often as every 500 ms, at high accuracy; each
                // new thread gets a fresh request.
                locationrequest = LocationRequest.create();
                locationrequest.setFastestInterval(500);
                locationrequest.setInterval(5000);
                locationrequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                pollerThread = new PollerThread(locationrequest);
                pollerThread.start();
                pollerThreadStartTime = new Date();
                Log.i(TAG, "startPollerThread started");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private synchronized void restartPollerThread() {
        stopPollerThread();
        startPollerThread();
    }

    private synchronized void stopPollerThread() {
        if (pollerThread != null) {
            try {
                pollerThread.quit();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                // Nulled in finally so the next start creates a fresh thread even if quit threw.
                pollerThread = null;
            }
        }
    }

    private synchronized void locationCallback(Bundle values) {
        // Stamped before the result is built, so even a fix that fails in fireCallback counts as
        // fresh for the monitor.
        Last_Location_Time = new Date();
        try {
            LocationPollerResult result = new LocationPollerResult(this, values);
            fireCallback(result, result.getLocation());
        } catch (Exception e) {
            Log.e(TAG, "fireCallback()", e);
        }
    }

    /**
     * Closes resources
     */
    private void close() {
        synchronized (lockListeners) {
            try {
                if (listeners != null) {
                    listeners.clear();
                }
                // Tasks are removed before stopPollerThread so a queued update task cannot start a
                // new thread after shutdown.
                if (mHandler != null) {
                    mHandler.removeCallbacks(mUpdateLocationTask);
                    mHandler = null;
                }
                if (pollerThreadMonitorHandler != null) {
                    pollerThreadMonitorHandler.removeCallbacks(pollarMonitorTask);
                }
                stopPollerThread();
                // Restores the inherited interval and timeout to 15000 ms and 60000 ms for any
                // later start.
                LOCATION_TRANSMIT_INTERVAL_MS = 15000;
                TIMEOUT = 60000;
                locationrequest = null;
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }
            Log.i(TAG, "Cms Location Provider closed");
        }
    }

    /**
     * Owns one GoogleApiClient and acts as its connection and location listener, so its callbacks
     * arrive on this object and are passed on to the outer provider.
     */
    private class PollerThread extends WakefulThread implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
        private GoogleApiClient locationclient;
        private LocationRequest locationrequest;

        PollerThread(PowerManager.WakeLock wakeLock, LocationRequest locationrequest) {
            super(wakeLock, "LocationPoller-PollerThread");
            this.locationrequest = locationrequest;
            this.locationclient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        PollerThread(LocationRequest locationrequest) {
            super("LocationPoller-PollerThread");
            this.locationrequest = locationrequest;
            this.locationclient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute");
            // connect reports failure only if the call throws; whether the connection succeeds
            // arrives later in onConnected or onConnectionFailed.
            if (!connect()) {
                Log.i(TAG, "onPreExecute >> not connected");
                quit();
            }
        }

        @Override
        protected void onPostExecute() {
            try {
                locationclient.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "onPostExecute >> ", e);
            }
            // isStarted tells a requested stop from an unexpected end; only the latter reposts the
            // update task.
            if (isStarted) {
                Log.w(TAG, "onPostExecute >> unexpected termination of LocationPoller .. reSchedule()");
                reSchedule();
            } else {
                Log.i(TAG, "onPostExecute >> exit.");
            }
            super.onPostExecute();
        }

        private boolean connect() {
            boolean rtnStatus = false;
            try {
                locationclient.connect();
                rtnStatus = true;
            } catch (NullPointerException e) {
                rtnStatus = false;
            } catch (IllegalStateException e) {
                rtnStatus = false;
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
                rtnStatus = false;
            }
            return rtnStatus;
        }

        @Override
        public void onConnected(Bundle bundle) {
            Log.i(TAG, "onConnected");
            try {
                // Passes this as the listener, so fixes come back through onLocationChanged; a
                // failure here is only logged.
                LocationServices.FusedLocationApi.requestLocationUpdates(locationclient, locationrequest, this);
            } catch (Exception e) {
                Log.e(TAG, "onConnected >> ", e);
            }
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.i(TAG, "onConnectionFailed");
            // Ends the thread; if the poller is still started, its onPostExecute reposts the
            // update task for a later retry.
            quit();
        }

        @Override
        public void onConnectionSuspended(int i) {
        }

        @Override
        public void onLocationChanged(Location location) {
            // The fix time is formatted in the default locale only for the log line.
            Calendar lstUpdatedCal = Calendar.getInstance();
            lstUpdatedCal.setTimeInMillis(location.getTime());
            Date lstLastUpdated = lstUpdatedCal.getTime();
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String text = dateFormatter.format(lstLastUpdated);

            Log.v(TAG, "New location found from Provider : " + location.getProvider() + " of Accuracy : " + location.getAccuracy() + " Lat/Lng : " + location.getLatitude() + "," + location.getLongitude() + ", Time : " + text);
            Log.v(TAG, "New location found from Provider : " + location.getProvider() + " of Accuracy : " + location.getAccuracy() + " Lat/Lng : " + location.getLatitude() + "," + location.getLongitude() + ", Time : " + text);

            // Carries both the new fix and the client's last known location, which can be null, to
            // LocationPollerResult through locationCallback.
            Bundle args = new Bundle();
            Location lastlocation = LocationServices.FusedLocationApi.getLastLocation(locationclient);

            args.putParcelable("co.dorvalin.cmsmobile.locationpoller.EXTRA_LOCATION", location);
            args.putParcelable("co.dorvalin.cmsmobile.locationpoller.EXTRA_LASTKNOWN", lastlocation);
            locationCallback(args);
        }
    }
}
