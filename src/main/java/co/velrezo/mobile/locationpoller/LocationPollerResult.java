package co.velrezo.mobile.locationpoller;

import android.location.Location;
import android.os.Bundle;

import java.util.EventObject;

/**
 * One result of a location provider, read from the extras bundle it was delivered in: a fresh fix,
 * the last known location, or an error text.
 */
public class LocationPollerResult extends EventObject {

    private static final long serialVersionUID = 1L;
    private static final String EXTRA_LOCATION = "co.dorvalin.cmsmobile.locationpoller.EXTRA_LOCATION";
    private static final String EXTRA_LASTKNOWN = "co.dorvalin.cmsmobile.locationpoller.EXTRA_LASTKNOWN";
    private static final String EXTRA_ERROR = "co.dorvalin.cmsmobile.locationpoller.EXTRA_ERROR";

    private final transient Bundle bundle;
    private boolean moreAccurate = false;

    public LocationPollerResult(Object source, Bundle bundle) {
        super(source);
        this.bundle = bundle;
    }

    /**
     * The fresh fix, or null when none arrived (for example on a timeout).
     */
    public Location getLocation() {
        return (bundle == null) ? null : (Location) bundle.getParcelable(EXTRA_LOCATION);
    }

    public Location getLastKnownLocation() {
        return (bundle == null) ? null : (Location) bundle.getParcelable(EXTRA_LASTKNOWN);
    }

    public String getError() {
        return (bundle == null) ? null : bundle.getString(EXTRA_ERROR);
    }

    /**
     * True when the provider found this fix more accurate than its previous best one.
     */
    public boolean isMoreAccurate() {
        return moreAccurate;
    }

    void setMoreAccurate(boolean moreAccurate) {
        this.moreAccurate = moreAccurate;
    }
}
