/*
 * Wraps a Bundle owned by the caller and writes each map screen setting into it under a fixed
 * "map." key, one setter per value. Nothing is buffered: every setter writes at once, and calling
 * a setter again overwrites the earlier value. No getters exist here, so the screen being started
 * must read the same keys back with matching types.
 */
package co.dorvalin.cmsmobile.activities.map;

import android.os.Bundle;

/**
 * Writes what a map screen is opened with into the given Bundle, which is then sent as the extras
 * of the intent that starts that screen.
 */
public class MapViewParameters {

    /**
     * These strings must match the keys used wherever the extras are read; after a key changes,
     * values written under the old key are no longer found.
     */
    private static final String KEY_ACTION = "map.action";
    private static final String KEY_ADDRESS1 = "map.address1";
    private static final String KEY_ADDRESS2 = "map.address2";
    private static final String KEY_POSTCODE = "map.postCode";
    private static final String KEY_CITY = "map.city";
    private static final String KEY_COUNTRY = "map.country";
    private static final String KEY_LABEL = "map.label";
    private static final String KEY_CALLER_CLASS_NAME = "map.callerClassName";
    private static final String KEY_ALLOW_RELATIVE_SEARCH = "map.allowRelativeSearch";
    private static final String KEY_POSTCODE_PREFERRED = "map.postCodePreferred";
    private static final String KEY_LATITUDE = "map.latitude";
    private static final String KEY_LONGITUDE = "map.longitude";

    /**
     * This is the caller's Bundle itself, not a copy, so every write lands directly in it.
     */
    private final Bundle bundle;

    public MapViewParameters(Bundle bundle) {
        this.bundle = bundle;
    }

    public void setAction(MapAction action) {
        // The enum is stored as its name, e.g. "Navigation", so it reads back with
        // MapAction.valueOf; a null action throws NullPointerException here.
        bundle.putString(KEY_ACTION, action.name());
    }

    public void setAddress1(String address1) {
        bundle.putString(KEY_ADDRESS1, address1);
    }

    public void setAddress2(String address2) {
        bundle.putString(KEY_ADDRESS2, address2);
    }

    public void setPostCode(String postCode) {
        bundle.putString(KEY_POSTCODE, postCode);
    }

    public void setCity(String city) {
        bundle.putString(KEY_CITY, city);
    }

    /**
     * Three-letter ISO country code.
     */
    public void setCountry(String country) {
        bundle.putString(KEY_COUNTRY, country);
    }

    public void setLabel(String label) {
        bundle.putString(KEY_LABEL, label);
    }

    public void setCallerClassName(String callerClassName) {
        bundle.putString(KEY_CALLER_CLASS_NAME, callerClassName);
    }

    public void setAllowRelativeSearch(boolean allowRelativeSearch) {
        // Booleans and coordinates use typed puts, so they must be read back with getBoolean and
        // getDouble.
        bundle.putBoolean(KEY_ALLOW_RELATIVE_SEARCH, allowRelativeSearch);
    }

    public void setPostCodePreferred(boolean postCodePreferred) {
        bundle.putBoolean(KEY_POSTCODE_PREFERRED, postCodePreferred);
    }

    public void setLatitude(double latitude) {
        bundle.putDouble(KEY_LATITUDE, latitude);
    }

    public void setLongitude(double longitude) {
        bundle.putDouble(KEY_LONGITUDE, longitude);
    }
}
