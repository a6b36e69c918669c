package co.velrezo.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import co.velrezo.mobile.AppHost;
import co.velrezo.mobile.R;
import co.velrezo.mobile.data.ClientData;

import dispatch.DispatchServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job offers pushed by the stand-in dispatch server, answered on JobOfferActivity. */
@RunWith(RobolectricTestRunner.class)
public class JobOfferTest {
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

    @Test
    public void anAcceptedOfferOpensTheJobWithItsAddressesAndFare() throws Exception {
        host.logIn(server, "101", "1234");
        server.command("offer 101 501");
        Activity offer = host.waitForActivity(10000);
        assertTrue(offer instanceof JobOfferActivity);
        assertTrue(host.waitUntil(() -> AppHost.visibleTexts(offer.getWindow().getDecorView()).toString().contains("501"), 5000));
        offer.findViewById(R.id.btnAccept).performClick();

        Activity jobs = host.waitForActivity(10000);
        assertTrue(jobs instanceof JobsActivity);
        List<String> texts = AppHost.visibleTexts(jobs.getWindow().getDecorView());
        System.out.println(texts);
        assertTrue(texts.toString(), texts.toString().contains("10 Downing Street"));
        assertTrue(texts.toString(), texts.toString().contains("18.50"));
        JSONObject job = server.data().getJSONArray("jobs").getJSONObject(0);
        assertEquals("101", job.getString("callNo"));
        assertEquals(501, ClientData.getCurrentJob().get_Id());
    }
}
