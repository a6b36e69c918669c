package co.velrezo.mobile.locationpoller;

import android.content.Context;
import android.location.Location;

/**
 * A shared source of locations. Each context adds at most one listener; all listeners get every
 * result.
 */
public interface ICmsLocationProvider {

    /**
     * Puts the polling interval back to the server setting.
     */
    void setDefault();

    void startLocationPoller();

    void stopLocationPoller();

    /**
     * Polls again soon, so a changed interval or a new listener takes effect.
     */
    void resetTimer();

    /**
     * The best location known so far, or null.
     */
    Location getLocation();

    void setLocationTransmitSecondsInterval(int seconds);

    /**
     * Replaces any listener the context added before.
     */
    boolean addListener(Context context, OnLocationChangeListener listener);

    void removeListener(Context context);
}
