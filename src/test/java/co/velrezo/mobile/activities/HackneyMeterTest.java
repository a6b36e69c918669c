package co.velrezo.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import co.velrezo.mobile.AppHost;
import co.velrezo.mobile.R;
import co.velrezo.mobile.data.ClientData;

import dispatch.DispatchServer;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The street-hail meter through the app against the stand-in dispatch server. */
@RunWith(RobolectricTestRunner.class)
public class HackneyMeterTest {
    private DispatchServer server;
    private AppHost host;
    private double latitude = 51.5080;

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
    public void aStreetHailIsMeteredFromTheToolsScreenToACompletedCashJob() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(host.app.getString(R.string.pref_printer_device_enable_key), true).commit();
        Activity main = host.logIn(server, "101", "1234");
        assertTrue(host.waitUntil(() -> drive(0) && ClientData.getLocation() != null, 10000));
        main.findViewById(R.id.btnTools).performClick();
        host.waitForActivity(10000).findViewById(R.id.btnHackney).performClick();
        HackneyActivity meter = (HackneyActivity) host.waitForActivity(10000);

        meter.findViewById(R.id.btnStartStopMeter).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitUntil(() -> server.data().optJSONArray("jobs").length() == 1 && ClientData.getCurrentJob() != null, 10000));
        JSONObject job = server.data().getJSONArray("jobs").getJSONObject(0);
        assertEquals("101", job.getString("callNo"));
        assertEquals("on board", job.getString("state"));
        assertEquals(job.getInt("jobId"), ClientData.getCurrentJob().get_Id());
        assertEquals("3.50", fare(meter));

        // 300 m steps north until more than the minimum mile is behind.
        assertTrue(host.waitUntil(() -> drive(300) && !fare(meter).equals("3.50"), 12000));
        String shown = fare(meter);
        meter.findViewById(R.id.btnStartStopMeter).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        Activity fares = host.waitForActivity(10000);
        assertTrue(fares instanceof FareDetailsActivity);
        fares.findViewById(R.id.btnCash).performClick();
        shadowOf(meter).receiveResult(fares.getIntent(), shadowOf(fares).getResultCode(), shadowOf(fares).getResultIntent());

        assertTrue(host.waitUntil(() -> AppHost.shownDialog() != null && AppHost.visibleTexts(AppHost.shownDialog().getWindow()
                .getDecorView()).contains(host.app.getString(R.string.print_receipt_ask)), 10000));
        answer(DialogInterface.BUTTON_NEGATIVE);
        TextView button = meter.findViewById(R.id.btnStartStopMeter);
        assertTrue(host.waitUntil(() -> button.getText().toString().equals(host.app.getString(R.string.Start_Meter)), 10000));
        assertEquals("completed", job.getString("state"));
        assertEquals(shown, String.format(Locale.ROOT, "%.2f", job.getDouble("totalFare")));
        assertEquals(null, ClientData.getCurrentJob());
    }

    /** Moves the device's GPS the given metres north; always true. */
    private boolean drive(int metres) {
        latitude += metres / 111_320.0;
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(-0.1280);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(System.nanoTime());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        return true;
    }

    private static String fare(Activity meter) {
        return ((TextView) meter.findViewById(R.id.tvPounds)).getText() + "" + ((TextView) meter.findViewById(R.id.tvpennies)).getText();
    }

    private void answer(int which) {
        host.idle();
        ((AlertDialog) AppHost.shownDialog()).getButton(which).performClick();
        host.idle();
    }
}
