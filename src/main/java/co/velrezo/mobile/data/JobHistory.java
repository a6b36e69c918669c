package co.velrezo.mobile.data;

/**
 * One completed job of the history and earnings lists (a CJ element of the server's data set).
 */
public class JobHistory {

    public int JobId;
    public String CustomerName;
    public String Time;
    public String PickupAddress;
    public String DestinationAddress;
    public String driverEarnings;
    public String date;
}
