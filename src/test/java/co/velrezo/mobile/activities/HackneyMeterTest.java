/*
 * Drives HackneyActivity, the street-hail meter, against a local DispatchServer by feeding the
 * device simulated GPS fixes. meter() logs driver 101 in at a first fix and builds the screen.
 * start() presses the start button, confirms, and returns the server's record of the new job.
 * driveUntil moves the fix north in steps until a condition holds. Tests read the fare from the
 * pounds and pennies views, the distance from the miles view, and the job's state and totals from
 * the server's data.
 */
package co.velrezo.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.velrezo.mobile.AppHost;
import co.velrezo.mobile.R;
import co.velrezo.mobile.SocketOperationMessage;
import co.velrezo.mobile.SocketOperations;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.Job;

import dispatch.DispatchServer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The street-hail meter through the app against the stand-in dispatch server. */
@RunWith(RobolectricTestRunner.class)
public class HackneyMeterTest {
    private DispatchServer server;
    private AppHost host;
    /**
     * The simulated device latitude. Each drive() moves it north from where the last one left it;
     * a new test instance starts again from this value.
     */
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
        // With the printer enabled, the app asks about a receipt after payment, which this test
        // declines.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(host.app.getString(R.string.pref_printer_device_enable_key), true).commit();
        Activity main = host.logIn(server, "101", "1234");
        // drive(0) resends the first position on each poll until ClientData has a location.
        assertTrue(host.waitUntil(() -> drive(0) && ClientData.getLocation() != null, 10000));
        main.findViewById(R.id.btnTools).performClick();
        // The tools screen's Hackney button opens the meter.
        host.waitForActivity(10000).findViewById(R.id.btnHackney).performClick();
        HackneyActivity meter = (HackneyActivity) host.waitForActivity(10000);

        JSONObject job = start(meter);
        assertEquals("101", job.getString("callNo"));
        // The server holds the new job under call 101 as on board, with the same id the app now
        // holds as its current job. 3.50 is the fare before any distance.
        assertEquals("on board", job.getString("state"));
        assertEquals(job.getInt("jobId"), ClientData.getCurrentJob().get_Id());
        assertEquals("3.50", fare(meter));

        // Past the minimum mile the fare rises.
        driveUntil(() -> !fare(meter).equals("3.50"));
        String shown = fare(meter);
        // Stopping needs a confirmation, and the fare screen that follows must show the fare the
        // meter last showed.
        meter.findViewById(R.id.btnStartStopMeter).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        Activity fares = host.waitForActivity(10000);
        assertTrue(fares instanceof FareDetailsActivity);
        assertEquals(shown, ((TextView) fares.findViewById(R.id.TotalFare)).getText().toString());
        fares.findViewById(R.id.btnCash).performClick();

        assertTrue(host.waitUntil(() -> AppHost.shownDialog() != null && AppHost.visibleTexts(AppHost.shownDialog().getWindow()
                .getDecorView()).contains(host.app.getString(R.string.print_receipt_ask)), 10000));
        // Declining the receipt ends the trip. The meter resets, the server job is completed with
        // the shown total, and no job is current.
        answer(DialogInterface.BUTTON_NEGATIVE);
        TextView button = meter.findViewById(R.id.btnStartStopMeter);
        assertTrue(host.waitUntil(() -> button.getText().toString().equals(host.app.getString(R.string.Start_Meter)), 10000));
        assertEquals("completed", job.getString("state"));
        assertEquals(shown, String.format(Locale.ROOT, "%.2f", job.getDouble("totalFare")));
        assertEquals(null, ClientData.getCurrentJob());
    }

    @Test
    public void theClockChoosesThePeakRatesAndTheHolidayChargeOfTheDay() throws Exception {
        server.data().getJSONObject("company").put("PTEnabled", true);
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // In rates entry 3, window 1 is set to the half of the day away from the current hour, and
        // window 2 to the hours around it, clamped to 00 and 23. At 14:xx, for example, window 1
        // is 00:00-11:00 and window 2 is 13:00-15:59, so only window 2 holds now.
        JSONObject rates = server.data().getJSONObject("rates").getJSONObject("3")
                .put("PT_ST1", hour < 12 ? "13:00" : "00:00").put("PT_ET1", hour < 12 ? "23:59" : "11:00")
                .put("PT_ST2", String.format(Locale.ROOT, "%02d:00", Math.max(hour - 1, 0)))
                .put("PT_ET2", String.format(Locale.ROOT, "%02d:59", Math.min(hour + 1, 23)));
        // Lists today, as MM-dd, among the rate's holidays with price 0.5 and type 2.
        rates.getJSONArray("holidays").put(new JSONObject().put("date", new SimpleDateFormat("MM-dd", Locale.ROOT).format(now.getTime()))
                .put("Holiday_C_Price", 0.5).put("Holiday_C_Type", 2));
        HackneyActivity meter = meter().get();
        JSONObject job = start(meter);

        // The peak minimum fare, 4.50, and half of it again for the holiday.
        assertEquals(4.5, job.getDouble("minFare"), 0);
        assertEquals("6.75", fare(meter));
    }

    @Test
    public void waitingAndDistanceAddToTheFare() throws Exception {
        // The controller is kept so the meter can be paused and resumed around the waiting screen.
        ActivityController<HackneyActivity> controller = meter();
        HackneyActivity meter = controller.get();
        start(meter);
        shadowOf(meter).clickMenuItem(R.id.itemStartWaitingTime);
        controller.pause();
        Activity waiting = host.waitForActivity(10000);
        // At least one second of waiting must be counted before the screen is hidden.
        assertTrue(host.waitUntil(() -> ClientData.getCurrentJob().getTotalWaitingTimeInSec() >= 1, 5000));
        waiting.findViewById(R.id.btnHide).performClick();
        host.idle();
        // The hidden screen's clock no longer ticks.
        TextView clock = waiting.findViewById(R.id.tvWaitingTime);
        String hidden = clock.getText().toString();
        // Both real time and the main looper's clock advance 1.1 s, so a tick would have been due
        // on either.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(hidden, clock.getText().toString());
        controller.resume();
        // Stopping the waiting time after the meter resumes adds the charge for the time counted.
        shadowOf(meter).clickMenuItem(R.id.itemStopWaitingTime);
        host.idle();
        // A started minute of waiting at 0.30 on the minimum fare of 3.50.
        assertEquals("3.80", fare(meter));

        // Drives past 1.5 miles so the distance rate applies, and the expected value uses the
        // distance the meter shows. At 1.6 miles: 3.50 + 0.6 × 2.40 + 0.30 = 5.24.
        driveUntil(() -> miles(meter) > 1.5);
        // Each mile past the first at 2.40.
        assertEquals(String.format(Locale.ROOT, "%.2f", 3.5 + (miles(meter) - 1) * 2.4 + 0.3), fare(meter));
    }

    @Test
    public void theMeterKeepsItsFareAndDistanceAcrossARecreateAndComesBackFromTheMainScreen() throws Exception {
        ActivityController<HackneyActivity> meter = meter();
        start(meter.get());
        driveUntil(() -> miles(meter.get()) > 0.5);
        String fare = fare(meter.get());
        double miles = miles(meter.get());

        // recreate destroys and rebuilds the activity. The fare, the exact shown distance and the
        // Stop button must all come back unchanged.
        meter.recreate();
        host.idle();
        assertEquals(fare, fare(meter.get()));
        assertEquals(miles, miles(meter.get()), 0);
        assertEquals(host.app.getString(R.string.Stop_Meter), ((TextView) meter.get().findViewById(R.id.btnStartStopMeter)).getText().toString());
        // Half a mile more shows that the rebuilt screen still meters.
        driveUntil(() -> miles(meter.get()) > miles + 0.5);

        // Starting the main screen while the meter runs leads back to a meter that shows the same
        // fare.
        host.start(new Intent(host.app, CMSMainActivity.class));
        Activity again = host.waitForActivity(10000);
        assertTrue(again instanceof HackneyActivity);
        assertEquals(fare(meter.get()), fare(again));
    }

    @Test
    public void aVehicleWithoutRatesStartsNoJobAndTheMeterCanBeStartedAgain() throws Exception {
        // Without entry 3 the vehicle has no rates. The start is refused with a toast, the button
        // stays on Start, and the server gains no job.
        server.data().getJSONObject("rates").remove("3");
        int jobs = server.data().getJSONArray("jobs").length();
        ActivityController<HackneyActivity> meter = meter();
        TextView button = meter.get().findViewById(R.id.btnStartStopMeter);
        button.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitUntil(() -> host.app.getString(R.string.hackney_vehicle_error).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(host.app.getString(R.string.Start_Meter), button.getText().toString());
        assertEquals(jobs, server.data().getJSONArray("jobs").length());

        // Back on the screen the button is on again, and it offers a new start.
        meter.pause().resume();
        // Once resumed, the button again brings up the dialog offering to start a new job.
        button.performClick();
        host.idle();
        assertTrue(AppHost.visibleTexts(AppHost.shownDialog().getWindow().getDecorView()).contains(host.app.getString(R.string.Start_New_Job)));
    }

    @Test
    public void aJobQueueUpdateAndAReplyWithoutAJobIdLeaveTheMeterStopped() throws Exception {
        HackneyActivity meter = meter().get();
        start(meter);
        // An empty job queue update while metering brings up a dialog. Declining it still stops
        // the meter and leaves no current job.
        meter.updateJobQueue(new JSONObject());
        answer(DialogInterface.BUTTON_NEGATIVE);
        TextView button = meter.findViewById(R.id.btnStartStopMeter);
        assertEquals(host.app.getString(R.string.Start_Meter), button.getText().toString());
        assertEquals(null, ClientData.getCurrentJob());

        // A CreateHackneyJob reply whose JSON has no jobId must leave the meter stopped; the state
        // is closed before idling.
        HackneyActivity.HackneyState state = new HackneyActivity.HackneyState(SocketOperations.CreateHackneyJob, meter);
        state.Callback(new SocketOperationMessage("{}", new JSONObject()), SocketOperations.CreateHackneyJob);
        state.close();
        host.idle();
        assertEquals(host.app.getString(R.string.Start_Meter), button.getText().toString());
    }

    @Test
    public void movingUnderSettingOneEndsWaitingButNotTheTrip() throws Exception {
        // With the wait-time handling preference at 1, moving ends the waiting time.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("pref.job.wait.time.handling", "1").commit();
        ActivityController<HackneyActivity> controller = meter();
        start(controller.get());
        shadowOf(controller.get()).clickMenuItem(R.id.itemStartWaitingTime);
        controller.pause();
        host.waitForActivity(10000).findViewById(R.id.btnHide).performClick();
        controller.resume();
        // Drives until the job's extra waiting time has stopped. No screen may open within a
        // second, so the trip carries on.
        driveUntil(() -> !ClientData.getCurrentJob().is_IsExtraWaitingTimeStarted());
        assertEquals(null, host.waitForActivity(1000));
    }

    @Test
    public void aReceiptAskedForWithNoPrinterDiscoveredStillEndsTheMeter() throws Exception {
        // A printer model preference is set, but no printer is found. After yes to the receipt,
        // the second positive answer is for the dialog that follows, and the meter must still
        // reset.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(host.app.getString(R.string.pref_printer_device_enable_key), true)
                .putString(host.app.getString(R.string.pref_printer_device_model_key), "1,0,0").commit();
        host.logIn(server, "101", "1234");
        assertTrue(host.waitUntil(() -> drive(0) && ClientData.getLocation() != null, 10000));
        Activity meter = host.start(new Intent(host.app, HackneyActivity.class));
        start(meter);
        // Puts some distance on the job before it is stopped.
        driveUntil(() -> miles(meter) > 0);
        meter.findViewById(R.id.btnStartStopMeter).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        host.waitForActivity(10000).findViewById(R.id.btnCash).performClick();
        assertTrue(host.waitUntil(() -> AppHost.shownDialog() != null && AppHost.visibleTexts(AppHost.shownDialog().getWindow()
                .getDecorView()).contains(host.app.getString(R.string.print_receipt_ask)), 10000));
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        TextView button = meter.findViewById(R.id.btnStartStopMeter);
        assertTrue(host.waitUntil(() -> button.getText().toString().equals(host.app.getString(R.string.Start_Meter)), 10000));
    }

    @Test
    public void aMeterOpenedOverAnotherJobLetsGoOfItsReceiverWhenDestroyed() throws Exception {
        // Finishes every current job, then adds job 900 as a Booked job so that it is current. The
        // meter built over it is already finishing after create().
        while (ClientData.getCurrentJob() != null) {
            ClientData.finishCurrentJob();
        }
        Job booked = new Job();
        booked.set_Id(900);
        booked.set_jobType("Booked");
        ClientData.addJob(booked);
        ActivityController<HackneyActivity> meter = Robolectric.buildActivity(HackneyActivity.class).create();
        assertTrue(meter.get().isFinishing());
        host.idle();
        meter.destroy();
        // After destroy, a WaitTimer Start broadcast must have no effect on the meter: its waiting
        // layout stays hidden.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("WaitTimer").putExtra("status", "Start"));
        host.idle();
        assertEquals(View.GONE, meter.get().findViewById(R.id.waitingTimeLayout).getVisibility());
    }

    /** Logs driver 101 in at a first position and opens the meter. */
    private ActivityController<HackneyActivity> meter() throws Exception {
        host.logIn(server, "101", "1234");
        assertTrue(host.waitUntil(() -> drive(0) && ClientData.getLocation() != null, 10000));
        // setup() runs create, start and resume; the idle that follows lets the screen's first
        // queued work run.
        ActivityController<HackneyActivity> meter = Robolectric.buildActivity(HackneyActivity.class).setup();
        host.idle();
        return meter;
    }

    /** Starts the meter; returns the street-hail job in the stand-in's data once the meter shows its fare. */
    private JSONObject start(Activity meter) throws Exception {
        meter.findViewById(R.id.btnStartStopMeter).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The wait ends only when the app holds a current job and the meter shows a fare other
        // than 0.00. Its id then looks up the server's copy.
        assertTrue(host.waitUntil(() -> ClientData.getCurrentJob() != null && !fare(meter).equals("0.00"), 10000));
        return server.job(ClientData.getCurrentJob().get_Id());
    }

    private static double miles(Activity meter) {
        // Parses the distance as the meter prints it, so comparisons use the shown rounding.
        return Double.parseDouble(((TextView) meter.findViewById(R.id.tvMilesOrKilloMeters)).getText().toString());
    }

    /** Drives north in 300 m steps until done holds. */
    private void driveUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Each poll checks done first and drives only while it is false; drive always returns
        // true, so !drive(300) never ends the wait. The limit is 30 s of 300 m steps.
        assertTrue(host.waitUntil(() -> done.getAsBoolean() || !drive(300), 30000));
    }

    /** Moves the device's GPS the given metres north; always true. */
    private boolean drive(int metres) {
        // About 111,320 m make one degree of latitude, so 300 m moves the fix north by about
        // 0.0027 degrees, while the longitude stays fixed.
        latitude += metres / 111_320.0;
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(-0.1280);
        here.setAccuracy(5);
        // Current wall-clock and elapsed times give each fix a fresh timestamp.
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(System.nanoTime());
        // simulateLocation delivers the fix to listeners registered with the shadowed
        // LocationManager.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        return true;
    }

    private static String fare(Activity meter) {
        // Joins the pounds and pennies views into text such as 3.50.
        return ((TextView) meter.findViewById(R.id.tvPounds)).getText() + "" + ((TextView) meter.findViewById(R.id.tvpennies)).getText();
    }

    private void answer(int which) {
        // Idling first lets a pending dialog appear. Idling again after the click lets the work
        // its handler queues finish.
        host.idle();
        ((AlertDialog) AppHost.shownDialog()).getButton(which).performClick();
        host.idle();
    }
}
