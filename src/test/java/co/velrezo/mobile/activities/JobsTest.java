package co.velrezo.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import co.velrezo.mobile.AppHost;
import co.velrezo.mobile.R;
import co.velrezo.mobile.data.ClientData;

import dispatch.DispatchServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Running an accepted job on JobsActivity against the stand-in dispatch server. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private DispatchServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        AppHost.forgetSingletons();
        server = new DispatchServer(0, DispatchServer.load(DispatchServer.DEFAULT_DATA));
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Logs driver 101 in, offers the job and accepts it; returns the jobs screen. */
    private Activity accept(int jobId) throws Exception {
        host.logIn(server, "101", "1234");
        server.command("offer 101 " + jobId);
        Activity offer = host.waitForActivity(10000);
        assertTrue(host.waitUntil(() -> offer.findViewById(R.id.btnAccept).isEnabled(), 5000));
        offer.findViewById(R.id.btnAccept).performClick();
        Activity jobs = host.waitForActivity(10000);
        assertTrue(String.valueOf(jobs), jobs instanceof JobsActivity);
        return jobs;
    }

    private JSONObject job(int jobId) {
        return server.data().optJSONArray("jobs").optJSONObject(jobId - 501);
    }

    private boolean state(int jobId, String state) {
        return state.equals(job(jobId).optString("state"));
    }

    @Test
    public void theDriverTakesTheJobFromPickupToBothDropsAndIsPaidCash() throws Exception {
        Activity jobs = accept(502);
        jobs.findViewById(R.id.btnJobStatus).performClick();
        Activity atPickup = host.waitForActivity(5000);
        assertTrue(atPickup instanceof AtPickupMessagingActivity);
        assertTrue(host.waitUntil(() -> state(502, "at pickup"), 5000));
        atPickup.onBackPressed();

        jobs.findViewById(R.id.btnJobStatus).performClick();
        assertTrue(host.waitUntil(() -> state(502, "on board") && job(502).optInt("currentDestination") == 1, 5000));
        jobs.findViewById(R.id.btnJobStatus).performClick();
        assertTrue(host.waitUntil(() -> job(502).optInt("currentDestination") == 2, 5000));
        assertTrue(AppHost.visibleTexts(jobs.getWindow().getDecorView()).toString().contains("Kings Cross Station"));
        jobs.findViewById(R.id.btnJobStatus).performClick();
        jobs.findViewById(R.id.btnJobStatus).performClick();

        Activity fare = host.waitForActivity(5000);
        assertTrue(String.valueOf(fare), fare instanceof FareDetailsActivity);
        System.out.println(AppHost.visibleTexts(fare.getWindow().getDecorView()));
        fare.findViewById(R.id.btnCash).performClick();
        assertTrue(host.waitUntil(() -> state(502, "completed"), 10000));
        System.out.println(job(502));
        assertTrue(host.waitUntil(() -> ClientData.getCurrentJobsCount() == 0, 5000));
    }
}
