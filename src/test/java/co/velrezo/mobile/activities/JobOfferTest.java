/*
 * Drives the offer flow end to end. A DispatchServer pushes an offer to logged-in driver 101, the
 * app opens JobOfferActivity, and the test answers it. The test then reads both the app's
 * ClientData and the server's job records. A helper reads the server's job list to tell whether a
 * job is back to being unassigned. Offers that come while one is on screen queue behind it, and
 * unanswered offers are rejected when the main looper is advanced past the response time.
 */
package co.velrezo.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import co.velrezo.mobile.AppHost;
import co.velrezo.mobile.R;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.PDASettings;

import dispatch.DispatchServer;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job offers pushed by the stand-in dispatch server, answered on JobOfferActivity. */
@RunWith(RobolectricTestRunner.class)
public class JobOfferTest {
    private DispatchServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Clears the app's singletons so that jobs and connections from an earlier test are not
        // carried into this one.
        AppHost.forgetSingletons();
        // Port 0 is passed to the server, and every test loads the default data set afresh.
        server = new DispatchServer(0, DispatchServer.load(DispatchServer.DEFAULT_DATA));
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        PDASettings.reset();
    }

    private boolean free(int jobId) {
        // The jobs array is indexed from job 501, so job 501 is index 0 and job 503 is index 2.
        JSONObject job = server.data().optJSONArray("jobs").optJSONObject(jobId - 501);
        // A job is free only when the server has neither assigned it to a driver (callNo) nor
        // offered it to one (offeredTo).
        return !job.has("callNo") && !job.has("offeredTo");
    }

    @Test
    public void anAcceptedOfferOpensTheJobWithItsAddressesAndFare() throws Exception {
        host.logIn(server, "101", "1234");
        // The server command names the driver first and the job second.
        server.command("offer 101 501");
        Activity offer = host.waitForActivity(10000);
        assertTrue(offer instanceof JobOfferActivity);
        // The offer screen may fill in its text after it opens, so the test polls its visible
        // texts for the job id.
        assertTrue(host.waitUntil(() -> AppHost.visibleTexts(offer.getWindow().getDecorView()).toString().contains("501"), 5000));
        offer.findViewById(R.id.btnAccept).performClick();

        Activity jobs = host.waitForActivity(10000);
        assertTrue(jobs instanceof JobsActivity);
        List<String> texts = AppHost.visibleTexts(jobs.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.toString().contains("10 Downing Street"));
        assertTrue(texts.toString(), texts.toString().contains("18.50"));
        // Job 501 sits at index 0, so this checks the server's record of who took the job.
        JSONObject job = server.data().getJSONArray("jobs").getJSONObject(0);
        assertEquals("101", job.getString("callNo"));
        assertEquals(501, ClientData.getCurrentJob().get_Id());
    }

    @Test
    public void aRejectedOfferLeavesNoJob() throws Exception {
        host.logIn(server, "101", "1234");
        server.command("offer 101 503");
        Activity offer = host.waitForActivity(10000);
        assertTrue(host.waitUntil(() -> offer.findViewById(R.id.btnReject).isEnabled(), 5000));
        offer.findViewById(R.id.btnReject).performClick();
        // Rejecting must both close the offer screen and clear the server's offer, so both are
        // polled together.
        assertTrue(host.waitUntil(() -> offer.isFinishing() && free(503), 10000));
        assertEquals(0, ClientData.getCurrentJobsCount());
    }

    @Test
    public void aRepeatedOfferQueuesOnceAndUnansweredOffersAreRejectedAtTheTimeout() throws Exception {
        // JRT is set on the company data before log-in, and the 3000 ms looper advances below are
        // matched to it.
        server.data().getJSONObject("company").put("JRT", 3000);
        host.logIn(server, "101", "1234");
        server.command("offer 101 501");
        Activity offer = host.waitForActivity(10000);
        server.command("offer 101 502");
        // The second offer of 501 adds nothing to the queue; waitForActivity returning the same
        // screen twice shows that no new offer screen was opened.
        server.command("offer 101 501");
        assertSame(offer, host.waitForActivity(5000));
        assertSame(offer, host.waitForActivity(5000));
        TextView text = offer.findViewById(R.id.tvJobOfferMessage);
        // The pending count is 1, not 2: only 502 waits behind 501.
        assertTrue(host.waitUntil(() -> text.getText().toString().equals("New job: 501\r\n Pending Job Offer(s): 1"), 5000));

        // Advancing the main looper 3000 ms lets the 501 offer time out, which the toast confirms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(offer.getString(R.string.job_rejected_timeout), ShadowToast.getTextOfLatestToast());
        // The queued 502 then takes the screen, and the pending line disappears because nothing is
        // left queued.
        assertTrue(host.waitUntil(() -> text.getText().toString().equals("New job: 502"), 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // A second timeout rejects 502 as well, and the screen closes with neither job assigned.
        assertTrue(host.waitUntil(() -> offer.isFinishing() && free(501) && free(502), 10000));
        assertEquals(0, ClientData.getCurrentJobsCount());
    }

    @Test
    public void aJobAcceptedFromTheQueueOpensWhenTheNextOfferTimesOut() throws Exception {
        host.logIn(server, "101", "1234");
        server.command("offer 101 501");
        Activity offer = host.waitForActivity(10000);
        server.command("offer 101 502");
        assertSame(offer, host.waitForActivity(5000));
        TextView text = offer.findViewById(R.id.tvJobOfferMessage);
        assertTrue(host.waitUntil(() -> text.getText().toString().equals("New job: 501\r\n Pending Job Offer(s): 1"), 5000));
        // Accepting 501 does not open the jobs screen at once, because 502 is shown next.
        offer.findViewById(R.id.btnAccept).performClick();
        assertTrue(host.waitUntil(() -> text.getText().toString().equals("New job: 502"), 10000));

        // 30 s of looper time lets the 502 offer run out under the default data; the accepted 501
        // then opens on JobsActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000));
        Activity jobs = host.waitForActivity(10000);
        assertTrue(String.valueOf(jobs), jobs instanceof JobsActivity && free(502));
        assertEquals(501, ClientData.getCurrentJob().get_Id());
    }
}
