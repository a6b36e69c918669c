package co.velrezo.mobile.data;

import java.util.Calendar;

/**
 * A job offered by the server and waiting in the offer screen's queue.
 */
public class JobOffer {

    public int JobId;
    /**
     * The offer's JSON text as the server sent it.
     */
    public String JobDetails;
    /**
     * When the offer was queued; the auto-reject timeout counts from here.
     */
    public Calendar JobOfferTime;
}
