/*
 * Tests the tools screen and the about screen for a driver logged in against a local
 * DispatchServer. setUp logs in as 102 and presses the tools button, so every test starts on that
 * screen, held in tools. tearDown stops the server. opened presses one button and returns the
 * class name from Robolectric's record of started intents.
 */
package co.velrezo.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import co.velrezo.mobile.AppHost;
import co.velrezo.mobile.R;
import co.velrezo.mobile.data.ClientData;

import dispatch.DispatchServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tools screen's buttons and the about screen, for a logged-in driver. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    private DispatchServer server;
    private AppHost host;
    private Activity tools;

    @Before
    public void setUp() throws Exception {
        server = new DispatchServer(0, DispatchServer.load(DispatchServer.DEFAULT_DATA));
        host = new AppHost();
        host.logIn(server, "102", "5678").findViewById(R.id.btnTools).performClick();
        tools = host.waitForActivity(5000);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void theToolsButtonsOpenTheirScreens() throws Exception {
        assertTrue(tools instanceof ToolsActivity);
        // Each opened call takes the next started intent off the application's queue, so each
        // assertion sees the intent from its own click.
        assertEquals(DriversListActivity.class.getName(), opened(R.id.btnDriversList));
        assertEquals(JobsAndDriversActivity.class.getName(), opened(R.id.btnJobsAndDrivers));
        assertEquals(HackneyActivity.class.getName(), opened(R.id.btnHackney));
        assertEquals(AddNewPlaceActivity.class.getName(), opened(R.id.btnAddPlace));
        tools.findViewById(R.id.btnViewMaps).performClick();
        // The maps button starts an intent carrying the maps URL as its data rather than naming an
        // activity class.
        assertEquals("http://maps.google.com/maps", shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void theAboutScreenShowsTheVersionAndTheCompany() throws Exception {
        shadowOf(tools).clickMenuItem(R.id.itemAbout);
        Activity about = host.waitForActivity(5000);
        List<String> texts = AppHost.visibleTexts(about.getWindow().getDecorView());
        // The list of visible texts is the failure message, showing what the screen held if either
        // text is missing.
        assertTrue(texts.toString(), texts.contains("1.0.0 (1)") && texts.contains("Velrezo Cars"));
    }

    @Test
    public void aPlaceScreenLeftBeforeAFixStopsListening() throws Exception {
        tools.findViewById(R.id.btnAddPlace).performClick();
        Activity place = host.waitForActivity(5000);
        // The place screen shows a dialog on opening, and the test waits for it before leaving the
        // screen with finish.
        assertTrue(host.waitUntil(() -> AppHost.shownDialog() != null, 5000));
        place.finish();
        host.idle();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5080);
        here.setLongitude(-0.1280);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(System.nanoTime());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The fix is sent only after the screen has finished. The first wait lets the fix reach
        // ClientData, and the second, whose condition is never true, is a fixed six-second pause.
        // After it, the latitude field must still be empty.
        host.waitUntil(() -> ClientData.getLocation() != null, 10000);
        host.waitUntil(() -> false, 6000);
        assertEquals("", ((TextView) place.findViewById(R.id.txtLatitude)).getText().toString());
    }

    private String opened(int button) {
        tools.findViewById(button).performClick();
        host.idle();
        return shadowOf(host.app).getNextStartedActivity().getComponent().getClassName();
    }
}
