package co.dorvalin.cmsmobile.navigation;

import android.content.Context;

/**
 * Where to navigate to: an address and/or coordinates, with a label for the destination and the
 * class name of the screen asking. The address fields may be rewritten while a search is prepared,
 * and a failed navigation leaves its reason in the error.
 */
public class NavigationRoute {

    private final Context context;
    private String address1;
    private String address2;
    private String postCode;
    private String city;
    private final double latitude;
    private final double longitude;
    private final String label;
    private final String callerName;
    private String error;

    public NavigationRoute(Context context, String address1, String address2, String postCode, String city,
                           double latitude, double longitude, String label, String callerClassName) {
        this.context = context;
        this.address1 = address1;
        this.address2 = address2;
        this.postCode = postCode;
        this.city = city;
        this.latitude = latitude;
        this.longitude = longitude;
        this.label = label;
        this.callerName = callerClassName;
    }

    public Context getContext() {
        return context;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getLabel() {
        return label;
    }

    public String getCallerName() {
        return callerName;
    }

    /**
     * Null until a navigation attempt fails.
     */
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
