package co.velrezo.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import co.velrezo.mobile.AppHost;
import co.velrezo.mobile.R;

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
        assertEquals(DriversListActivity.class.getName(), opened(R.id.btnDriversList));
        assertEquals(JobsAndDriversActivity.class.getName(), opened(R.id.btnJobsAndDrivers));
        assertEquals(HackneyActivity.class.getName(), opened(R.id.btnHackney));
        assertEquals(AddNewPlaceActivity.class.getName(), opened(R.id.btnAddPlace));
        tools.findViewById(R.id.btnViewMaps).performClick();
        assertEquals("http://maps.google.com/maps", shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void theAboutScreenShowsTheVersionAndTheCompany() throws Exception {
        shadowOf(tools).clickMenuItem(R.id.itemAbout);
        Activity about = host.waitForActivity(5000);
        List<String> texts = AppHost.visibleTexts(about.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("1.0.0 (1)") && texts.contains("Velrezo Cars"));
    }

    private String opened(int button) {
        tools.findViewById(button).performClick();
        host.idle();
        return shadowOf(host.app).getNextStartedActivity().getComponent().getClassName();
    }
}
