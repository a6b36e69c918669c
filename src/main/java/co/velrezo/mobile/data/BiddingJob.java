package co.velrezo.mobile.data;

/**
 * One row of the bidding jobs list (an AJ element of the server's data set).
 */
public class BiddingJob {

    public int JobId;
    public String PickupAddress;
    public String JobTime;
    public String Vehicle;
}
