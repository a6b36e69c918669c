package co.velrezo.mobile.data;

/**
 * Jobs and drivers of one zone (an AJ element of the server's "zones" data set).
 */
public class JobsAndDrivers {

    public int ZoneId;
    public String Jobs;
    public String Drivers;
    public String Zone;
}
