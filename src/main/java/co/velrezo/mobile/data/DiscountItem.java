package co.velrezo.mobile.data;

import java.io.Serializable;

/**
 * One mileage band: from getMiles() miles on, the price per mile is lowered by getPrice(). Bands
 * loaded at login also name the vehicle type they apply to.
 */
public class DiscountItem implements Serializable {

    private static final long serialVersionUID = 4127804563916372201L;

    private int miles;
    private double price;
    private String vehicleName = "";

    public DiscountItem() {
    }

    public DiscountItem(int miles, double price) {
        this.miles = miles;
        this.price = price;
    }

    public int getMiles() {
        return miles;
    }

    public void setMiles(int miles) {
        this.miles = miles;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = (vehicleName == null) ? "" : vehicleName;
    }
}
