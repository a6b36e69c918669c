package co.velrezo.mobile.data;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A pickup or drop point of a job: the address line, the location (area) under it, the post code
 * and the coordinates (0,0 when the server sent none). The text getters never return null.
 */
public class JobPointInfo implements Serializable {

    private static final long serialVersionUID = -6350241853672790318L;

    private final String name;
    private String address;
    private String location;
    private String postCode;
    private double latitude;
    private double longitude;
    /**
     * Set when the address was typed in by hand rather than taken from the address list.
     */
    private boolean custom;

    /**
     * @param name the label shown for the point, e.g. "Pickup" or "Dest 2"
     */
    public JobPointInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getAddress() {
        return address == null ? "" : address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLocation() {
        return location == null ? "" : location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPostCode() {
        return postCode == null ? "" : postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public boolean hasAddress() {
        return !TextUtils.isEmpty(getAddress().trim());
    }

    /**
     * The address line alone, e.g. "12 High Street".
     */
    public String getStreetAddress() {
        return getAddress().trim();
    }

    /**
     * The address line and the location, e.g. "12 High Street, Salford". The post code is left
     * out, since the screens show it on its own line.
     */
    public String getFullAddress() {
        String street = getAddress().trim();
        String area = getLocation().trim();
        if (street.length() == 0) {
            return area;
        }
        if (area.length() == 0) {
            return street;
        }
        return street + ", " + area;
    }

    /**
     * True when both points name the same place: address, location and post code (ignoring case)
     * and the coordinates.
     */
    public boolean compareTo(JobPointInfo another) {
        if (another == null) {
            return false;
        }
        return getAddress().equalsIgnoreCase(another.getAddress())
                && getLocation().equalsIgnoreCase(another.getLocation())
                && getPostCode().equalsIgnoreCase(another.getPostCode())
                && latitude == another.getLatitude()
                && longitude == another.getLongitude()
                && custom == another.custom;
    }
}
