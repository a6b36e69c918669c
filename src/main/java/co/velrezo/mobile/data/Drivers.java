package co.velrezo.mobile.data;

/**
 * One driver of the current zone list (a ZD element of the server's data set).
 */
public class Drivers {

    public String Zone;
    public String CallNo;
    public String PlotDate;
    public String SNo;
    public String TimeSince;
}
