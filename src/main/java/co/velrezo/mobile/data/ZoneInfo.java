package co.velrezo.mobile.data;

import android.location.Location;
import android.text.TextUtils;

import java.util.Date;

/**
 * The driver's zone as the server last reported it (replies to the queue position request), with
 * the location the last request was made from. toString() gives the zone name with the driver's
 * place in its queue (N of T) when the server sent one, or "Unknown" while no zone is known.
 */
public class ZoneInfo {

    private static final String UNKNOWN = "Unknown";

    /**
     * T drivers queue in the zone and this driver is N-th of them, as the server's reply says.
     */
    private int T;
    private int N;
    private String Z;
    private Date lastUpdate;
    private Location nextLocation;

    public synchronized void update(int T, int N, String Z) {
        this.T = T;
        this.N = N;
        this.Z = Z;
        this.lastUpdate = new Date();
    }

    public synchronized void update(String Z) {
        this.Z = Z;
        this.lastUpdate = new Date();
    }

    public synchronized void clear() {
        T = 0;
        N = 0;
        Z = null;
        lastUpdate = null;
        nextLocation = null;
    }

    /**
     * The location a zone request is being made from; the next request is due once the driver
     * has moved away from it.
     */
    public synchronized void setNextLocation(Location location) {
        this.nextLocation = (location == null) ? null : new Location(location);
    }

    /**
     * A new zone request is due while the zone is unknown, once the last answer is
     * ZONE_EXPIRY_IN_SECS old, or once current lies the zone update threshold or more from the
     * location of the last request.
     */
    synchronized boolean isUpdateRequired(Location current) {
        if (TextUtils.isEmpty(Z) || lastUpdate == null) {
            return true;
        }
        if ((new Date().getTime() - lastUpdate.getTime()) / 1000 >= PDASettings.ZONE_EXPIRY_IN_SECS) {
            return true;
        }
        if (current != null) {
            return nextLocation == null
                    || nextLocation.distanceTo(current) >= PDASettings.getZoneUpdateThreshholdInMeters();
        }
        return false;
    }

    @Override
    public synchronized String toString() {
        if (TextUtils.isEmpty(Z)) {
            return UNKNOWN;
        }
        return T > 0 ? Z + " " + N + "/" + T : Z;
    }
}
