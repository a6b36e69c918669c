/*
 * Stores the receipt texts in a Bundle shared with a ReportConfiguration and keeps that
 * configuration as a plain reference. The constructor writes twenty values, a Date and nineteen
 * strings, in one pass. Each getter reads its key back from the Bundle, so the values seen are
 * whatever the Bundle holds at call time. Nothing is parsed, summed or checked here: amounts,
 * distance and date and time strings arrive as text ready to print.
 */
package co.dorvalin.cmsmobile.zebra;

import android.os.Bundle;

import java.util.Date;

/**
 * The texts printed on a job receipt, already formatted by the caller. The values live in the
 * Bundle given, the same one its ReportConfiguration uses. farePrice is the distance fare and
 * totalFarePrice the final total.
 */
public class ReportDetail {

    /**
     * The "ReportDetail." prefix keeps these keys from colliding with the configuration's keys in
     * the same Bundle.
     */
    private static final String KEY_DATE = "ReportDetail.Date";
    private static final String KEY_COMPANY_STRING = "ReportDetail.CompanyString";
    private static final String KEY_DATE_STRING = "ReportDetail.DateString";
    private static final String KEY_TIME_STRING = "ReportDetail.TimeString";
    private static final String KEY_CUSTOMER_NAME = "ReportDetail.CustomerName";
    private static final String KEY_JOB_ID = "ReportDetail.JobId";
    private static final String KEY_PICKUP_STRING = "ReportDetail.PickupString";
    private static final String KEY_DEST1_STRING = "ReportDetail.Dest1String";
    private static final String KEY_DEST2_STRING = "ReportDetail.Dest2String";
    private static final String KEY_DEST3_STRING = "ReportDetail.Dest3String";
    private static final String KEY_DEST4_STRING = "ReportDetail.Dest4String";
    private static final String KEY_DISTANCE = "ReportDetail.Distance";
    private static final String KEY_DISTANCE_UNIT = "ReportDetail.DistanceUnit";
    private static final String KEY_PRICE_SYMBOL = "ReportDetail.PriceSymbol";
    private static final String KEY_WAITING_TIME = "ReportDetail.WaitingTime";
    private static final String KEY_WAITING_COST = "ReportDetail.WaitingCost";
    private static final String KEY_SURCHARGE = "ReportDetail.Surcharge";
    private static final String KEY_EXTRA_AMOUNT = "ReportDetail.ExtraAmount";
    private static final String KEY_FARE_PRICE = "ReportDetail.FarePrice";
    private static final String KEY_TOTAL_FARE_PRICE = "ReportDetail.TotalFarePrice";

    private final Bundle bundle;
    /**
     * Held as a Java reference and not written to the Bundle; only the configuration's own values
     * are there, under its own keys.
     */
    private final ReportConfiguration reportConfiguration;

    /**
     * Nineteen of the parameters are Strings in a fixed order, so swapping two, such as farePrice
     * and totalFarePrice, still compiles and stores each under the other's key.
     */
    public ReportDetail(Bundle bundle, ReportConfiguration reportConfiguration, Date date,
                        String companyString, String dateString, String timeString, String customerName,
                        String jobId, String pickupString, String dest1String, String dest2String,
                        String dest3String, String dest4String, String distance, String distanceUnit,
                        String priceSymbol, String waitingTime, String waitingCost, String surcharge,
                        String extraAmount, String farePrice, String totalFarePrice) {
        this.bundle = bundle;
        this.reportConfiguration = reportConfiguration;
        // putSerializable accepts null, in which case getDate returns null; in this class only
        // this line writes the key, so the stored value is a Date or null.
        bundle.putSerializable(KEY_DATE, date);
        // Strings are stored as given; a null argument is kept, and its getter then returns null.
        bundle.putString(KEY_COMPANY_STRING, companyString);
        bundle.putString(KEY_DATE_STRING, dateString);
        bundle.putString(KEY_TIME_STRING, timeString);
        bundle.putString(KEY_CUSTOMER_NAME, customerName);
        bundle.putString(KEY_JOB_ID, jobId);
        bundle.putString(KEY_PICKUP_STRING, pickupString);
        // There are always four destination slots; when there are fewer stops, the spare slots
        // hold whatever the caller passes for them.
        bundle.putString(KEY_DEST1_STRING, dest1String);
        bundle.putString(KEY_DEST2_STRING, dest2String);
        bundle.putString(KEY_DEST3_STRING, dest3String);
        bundle.putString(KEY_DEST4_STRING, dest4String);
        // Distance and its unit are separate strings; neither is parsed or validated.
        bundle.putString(KEY_DISTANCE, distance);
        bundle.putString(KEY_DISTANCE_UNIT, distanceUnit);
        bundle.putString(KEY_PRICE_SYMBOL, priceSymbol);
        bundle.putString(KEY_WAITING_TIME, waitingTime);
        bundle.putString(KEY_WAITING_COST, waitingCost);
        bundle.putString(KEY_SURCHARGE, surcharge);
        bundle.putString(KEY_EXTRA_AMOUNT, extraAmount);
        bundle.putString(KEY_FARE_PRICE, farePrice);
        bundle.putString(KEY_TOTAL_FARE_PRICE, totalFarePrice);
    }

    public ReportConfiguration getReportConfiguration() {
        // Returns the object passed in, whose values live in the same Bundle.
        return reportConfiguration;
    }

    public Date getDate() {
        // The cast fails with ClassCastException only if something else put a non-Date under this
        // key.
        return (Date) bundle.getSerializable(KEY_DATE);
    }

    public String getCompanyString() {
        return bundle.getString(KEY_COMPANY_STRING);
    }

    public String getDateString() {
        return bundle.getString(KEY_DATE_STRING);
    }

    public String getTimeString() {
        return bundle.getString(KEY_TIME_STRING);
    }

    public String getCustomerName() {
        return bundle.getString(KEY_CUSTOMER_NAME);
    }

    public String getJobId() {
        return bundle.getString(KEY_JOB_ID);
    }

    public String getPickupString() {
        return bundle.getString(KEY_PICKUP_STRING);
    }

    public String getDest1String() {
        return bundle.getString(KEY_DEST1_STRING);
    }

    public String getDest2String() {
        return bundle.getString(KEY_DEST2_STRING);
    }

    public String getDest3String() {
        return bundle.getString(KEY_DEST3_STRING);
    }

    public String getDest4String() {
        return bundle.getString(KEY_DEST4_STRING);
    }

    public String getDistance() {
        return bundle.getString(KEY_DISTANCE);
    }

    public String getDistanceUnit() {
        return bundle.getString(KEY_DISTANCE_UNIT);
    }

    public String getPriceSymbol() {
        return bundle.getString(KEY_PRICE_SYMBOL);
    }

    public String getWaitingTime() {
        return bundle.getString(KEY_WAITING_TIME);
    }

    public String getWaitingCost() {
        return bundle.getString(KEY_WAITING_COST);
    }

    public String getSurcharge() {
        return bundle.getString(KEY_SURCHARGE);
    }

    public String getExtraAmount() {
        return bundle.getString(KEY_EXTRA_AMOUNT);
    }

    public String getFarePrice() {
        return bundle.getString(KEY_FARE_PRICE);
    }

    public String getTotalFarePrice() {
        // Returned as stored; nothing here checks that the total agrees with the fare, waiting
        // cost, surcharge and extra amount.
        return bundle.getString(KEY_TOTAL_FARE_PRICE);
    }
}
