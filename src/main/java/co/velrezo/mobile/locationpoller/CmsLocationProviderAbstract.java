package co.velrezo.mobile.locationpoller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.data.PDASettings;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What both location providers share: the listeners (one per context), the polling settings, the
 * best location so far and the rule that decides whether a new fix is better.
 */
public abstract class CmsLocationProviderAbstract implements ICmsLocationProvider {

    private static final String TAG = "CmsLocationProviderAbstract";
    /**
     * A fix this much newer than the best one replaces it whatever its accuracy.
     */
    private static final int SIGNIFICANT_TIME_DELTA_MS = 2 * 60 * 1000;
    private static final int SIGNIFICANT_ACCURACY_DELTA_M = 200;

    protected Context context;
    protected HashMap<Context, OnLocationChangeListener> listeners = new HashMap<Context, OnLocationChangeListener>();
    protected final Object lockListeners = new Object();
    protected LocationManager locationManager;
    /**
     * Whether network (cell and Wi-Fi) positions may be used besides GPS; the server's send-cell-id
     * setting.
     */
    protected boolean ENABLE_NETWORK_PROVIDER;
    protected Criteria DEFAULT_CRITERIA;
    protected Location currentBestLocation;
    /**
     * In milliseconds: the pause before polling is scheduled again.
     */
    protected int LOCATION_TRANSMIT_INTERVAL_MS = 15000;
    /**
     * In milliseconds: how long one poll waits for a fix.
     */
    protected long TIMEOUT = 60000;

    /**
     * The listener is added for context at once, so it already gets the results the subclass
     * constructor delivers.
     */
    public CmsLocationProviderAbstract(Context context, OnLocationChangeListener listener, CmsLocationProviderType type) {
        // The provider is shared and outlives the screen that made it, so it keeps the application
        // context.
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.ENABLE_NETWORK_PROVIDER = PDASettings.is_sendCellId();

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        this.DEFAULT_CRITERIA = criteria;

        setDefault();
        addListener(context, listener);
        Log.i(TAG, "Location provider of type " + type + " created");
    }

    @Override
    public void setDefault() {
        LOCATION_TRANSMIT_INTERVAL_MS = PDASettings.get_LocationTransmitSecondsInterval() * 1000;
        TIMEOUT = 60000;
    }

    @Override
    public void setLocationTransmitSecondsInterval(int seconds) {
        LOCATION_TRANSMIT_INTERVAL_MS = seconds * 1000;
    }

    @Override
    public boolean addListener(Context context, OnLocationChangeListener listener) {
        if (context == null || listener == null) {
            return false;
        }
        synchronized (lockListeners) {
            listeners.put(context, listener);
        }
        return true;
    }

    @Override
    public void removeListener(Context context) {
        synchronized (lockListeners) {
            listeners.remove(context);
        }
    }

    /**
     * The newest of the best fix so far and the last known locations of the enabled providers.
     */
    @SuppressLint("MissingPermission")
    @Override
    public Location getLocation() {
        Location best = currentBestLocation;
        if (locationManager != null) {
            for (String provider : locationManager.getProviders(true)) {
                try {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                } catch (SecurityException e) {
                    Log.w(TAG, "getLocation >> no permission for " + provider);
                }
            }
        }
        return best;
    }

    /**
     * Passes the result to every listener. Listeners are called outside the lock, so one may add or
     * remove listeners while it is told.
     */
    protected void fireCallback(LocationPollerResult result, Location location) {
        if (location != null) {
            currentBestLocation = location;
        }

        ArrayList<OnLocationChangeListener> targets;
        synchronized (lockListeners) {
            targets = new ArrayList<OnLocationChangeListener>(listeners.values());
        }
        for (OnLocationChangeListener listener : targets) {
            try {
                listener.LocationChange(result);
            } catch (Exception e) {
                Log.e(TAG, "fireCallback >> ", e);
            }
        }
    }

    /**
     * Decides whether location should replace currentBestLocation: a much newer fix always does, a
     * much older one never; otherwise a more accurate fix does, and so does a newer one that is not
     * less accurate, or not much less accurate and from the same provider. Marks the result as more
     * accurate when its accuracy beats the best one's.
     */
    protected boolean isBetterLocation(LocationPollerResult result, Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > SIGNIFICANT_TIME_DELTA_MS;
        boolean isSignificantlyOlder = timeDelta < -SIGNIFICANT_TIME_DELTA_MS;
        boolean isNewer = timeDelta > 0;

        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANT_ACCURACY_DELTA_M;
        boolean isFromSameProvider = (location.getProvider() == null)
                ? currentBestLocation.getProvider() == null
                : location.getProvider().equals(currentBestLocation.getProvider());

        result.setMoreAccurate(isMoreAccurate);

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }
}
