/*
 * Runs the app in Robolectric against a local DispatchServer to test login, position reports,
 * driver status, boot start, logout and the resending of messages after a lost connection. Each
 * test starts from a fresh server loaded with the default data and a fresh AppHost, and tearDown
 * stops the server. Outcomes are checked on both sides: the app through ClientData and its
 * screens, the server through its driver records and data. Waits are bounded polls through
 * host.waitUntil.
 */
package co.velrezo.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import co.velrezo.mobile.AppHost;
import co.velrezo.mobile.R;
import co.velrezo.mobile.activities.CMSLoginActivity;
import co.velrezo.mobile.activities.CMSMainActivity;
import co.velrezo.mobile.data.ClientData;

import dispatch.DispatchServer;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in, position, log out and the resend queue, through the app against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private DispatchServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = new DispatchServer(0, DispatchServer.load(DispatchServer.DEFAULT_DATA));
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void aDriverLogsInAndTheFooterShowsTheZoneOfHisPosition() throws Exception {
        Activity main = host.logIn(server, "101", "1234");
        assertTrue(main instanceof CMSMainActivity);
        // The app's driver id matches the call number, and the server's record for 101 holds
        // vehicle 3.
        assertEquals(101, ClientData.getDriverId());
        assertEquals(3, server.driver("101").getInt("vehicleId"));
        android.app.NotificationManager notifications = (android.app.NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Once logged in, notification id 1 carries the connection text.
        assertEquals("Connected to the dispatch server", shadowOf(notifications).getNotification(1)
                .extras.getString(android.app.Notification.EXTRA_TEXT));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5080);
        here.setLongitude(-0.1280);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        // The simulated fix goes through the location manager, after which the footer shows the
        // call number with the zone and the server's record takes the latitude.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        TextView footer = main.findViewById(R.id.tvFooterBarZone);
        assertTrue(host.waitUntil(() -> footer.getText().toString().equals("(101) Centre 1/1"), 10000));
        assertEquals(51.508, server.driver("101").getDouble("latitude"), 1e-6);
    }

    @Test
    public void positionsStillGoOutAfterAMinuteWithoutAFix() throws Exception {
        host.logIn(server, "101", "1234");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // no fix: the poll times out
        // The sleeps give threads outside the main looper time to act on what the advanced clock
        // released.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)); // the next poll starts
        Thread.sleep(500);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5080);
        here.setLongitude(-0.1280);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The fix sent after the timed-out poll must still reach ClientData with latitude 51.508.
        assertTrue(host.waitUntil(() -> ClientData.getLocation() != null && ClientData.getLocation().getLatitude() == 51.508, 10000));
    }

    @Test
    public void theDriverGoesOnBreakAndComesBack() throws Exception {
        Activity main = host.logIn(server, "102", "5678");
        shadowOf(main).clickMenuItem(R.id.itemOnBreakDriver);
        // The server's status code and the app's availability flag must change together within the
        // wait.
        assertTrue(host.waitUntil(() -> "OCB".equals(status("102")) && !ClientData.getIsDriverAvailable(), 5000));
        shadowOf(main).clickMenuItem(R.id.itemAvailableDriver);
        assertTrue(host.waitUntil(() -> "AVA".equals(status("102")) && ClientData.getIsDriverAvailable(), 5000));
    }

    /**
     * Wraps the checked JSONException in an unchecked one, so the condition lambdas can call this
     * without a throws clause.
     */
    private String status(String callNo) {
        try {
            return server.driver(callNo).optString("status");
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aBootStartsTheAppWhenTheDriverAskedForIt() throws Exception {
        // The autostart flag is written under its literal key and committed synchronously, so it
        // is stored before the boot broadcast.
        android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("pref.general.autostart", true).commit();
        // Setting the package limits the broadcast to the app's own receivers.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.app.getPackageName()));
        assertTrue(host.waitForActivity(5000) instanceof CMSMainActivity);
    }

    @Test
    public void aWrongPasswordIsRefusedWithItsMessage() throws Exception {
        Activity login = host.start(new Intent(host.app, CMSLoginActivity.class));
        // The port preference is written directly rather than through the settings screen.
        android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(host.app.getString(R.string.pref_network_port_key), String.valueOf(server.getPort())).commit();
        ((EditText) login.findViewById(R.id.etxtCallNo)).setText("101");
        ((EditText) login.findViewById(R.id.etxtPassword)).setText("0000");
        login.findViewById(R.id.btnLogin).performClick();

        // The wait only ends once a dialog shows more than two visible texts, the state in which
        // the failure message is read.
        assertTrue(host.waitUntil(() -> AppHost.shownDialog() != null
                && AppHost.visibleTexts(AppHost.shownDialog().getWindow().getDecorView()).size() > 2, 20000));
        List<String> texts = AppHost.visibleTexts(AppHost.shownDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Login failed : Invalid call no. and/or password."));
        assertFalse(ClientData.getIsLogin());
        // The refusal leaves the app logged out and driver 101 offline on the server.
        assertFalse(server.isOnline("101"));
    }

    @Test
    public void logOutReturnsToTheLoginForm() throws Exception {
        Activity main = host.logIn(server, "102", "5678");
        shadowOf(main).clickMenuItem(R.id.itemLogoff);
        host.idle();
        ((android.app.AlertDialog) AppHost.shownDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(host.waitForActivity(10000) instanceof CMSLoginActivity);
        assertFalse(ClientData.getIsLogin());
        // The server may mark the driver offline after the login screen appears, so this is a
        // separate bounded wait.
        assertTrue(host.waitUntil(() -> !server.isOnline("102"), 5000));
    }

    @Test
    public void aMessageSentWhileOfflineReachesTheServerAfterTheReconnect() throws Exception {
        host.logIn(server, "102", "5678");
        int port = server.getPort();
        server.stop();
        // The binder is kept in a local so the lambda and the send below use the same instance.
        CMSServiceBinder binder = ClientData.getBinder();
        assertTrue(host.waitUntil(() -> !binder.isSocketConnected(), 10000));
        // False shows the message was not delivered at that moment, and the test then expects it
        // to arrive once a server is back.
        assertFalse(binder.SendMessageToAgent("stuck in traffic"));

        // The new server reuses the old port and data, so the app reconnects at the address it
        // already uses.
        DispatchServer again = new DispatchServer(port, server.data());
        try {
            assertTrue(host.waitUntil(() -> again.data().optJSONArray("messages").length() > 0, 30000));
            // The first stored message must come from 102 with the text sent while offline.
            JSONObject message = again.data().getJSONArray("messages").getJSONObject(0);
            assertEquals("102", message.getString("from"));
            assertEquals("stuck in traffic", message.getString("message"));
        } finally {
            again.stop();
        }
    }
}
