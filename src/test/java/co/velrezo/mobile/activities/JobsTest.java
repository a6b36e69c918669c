/*
 * Runs accepted jobs through JobsActivity while a DispatchServer keeps each job's state. Helpers
 * log driver 101 in, offer and accept a job, and read that job's server record by id. Tests press
 * the status button, menu items and dialog buttons, feed GPS fixes through the shadow
 * LocationManager, and wait for the server's job state, alerts and messages to change. Other tests
 * cover paying, recall, no-show, the pickup distance check, waiting time, restoring a recreated
 * screen and sending an alert after a reconnect. Each test builds a new server from the default
 * data and stops it afterwards.
 */
package co.velrezo.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;
import android.widget.TextView;
import android.os.Parcel;

import androidx.test.platform.app.InstrumentationRegistry;

import co.velrezo.mobile.AppHost;
import co.velrezo.mobile.R;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.Job;
import co.velrezo.mobile.data.PDASettings;
import co.velrezo.mobile.data.StatusChange;
import co.velrezo.mobile.services.AutomateWaitingTime;
import co.velrezo.mobile.services.CMSServiceBinder;

import dispatch.DispatchServer;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Running an accepted job on JobsActivity against the stand-in dispatch server. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private DispatchServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Clears the app's singletons so that no job or binder is carried over from the previous
        // test.
        AppHost.forgetSingletons();
        server = new DispatchServer(0, DispatchServer.load(DispatchServer.DEFAULT_DATA));
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Resets PDASettings after each test because tests change the company data that log-in
        // reads.
        PDASettings.reset();
    }

    /** Logs driver 101 in, offers the job and accepts it; returns the jobs screen. */
    private Activity accept(int jobId) throws Exception {
        // Log-in has to finish before the offer, since the offer command is sent to driver 101.
        host.logIn(server, "101", "1234");
        take(jobId);
        Activity jobs = host.waitForActivity(10000);
        // Passing the activity as the message shows which screen came up instead when the check
        // fails.
        assertTrue(String.valueOf(jobs), jobs instanceof JobsActivity);
        return jobs;
    }

    /** Offers the job to driver 101, who is logged in, and accepts it; returns the offer screen. */
    private Activity take(int jobId) throws Exception {
        server.command("offer 101 " + jobId);
        Activity offer = host.waitForActivity(10000);
        // Accept is enabled only once the offer screen is ready, so the test waits for it before
        // clicking.
        assertTrue(host.waitUntil(() -> offer.findViewById(R.id.btnAccept).isEnabled(), 5000));
        offer.findViewById(R.id.btnAccept).performClick();
        return offer;
    }

    private JSONObject job(int jobId) {
        // Job ids start at 501 in the default data, so id minus 501 is the index in the server's
        // jobs array.
        return server.data().optJSONArray("jobs").optJSONObject(jobId - 501);
    }

    private boolean state(int jobId, String state) {
        // optString returns an empty string when there is no state, so an unset state matches no
        // name.
        return state.equals(job(jobId).optString("state"));
    }

    @Test
    public void theDriverTakesTheJobFromPickupToBothDropsAndIsPaidCash() throws Exception {
        // Job 502 has two drops, so the status button goes through pickup, on board, each drop and
        // then the fare.
        Activity jobs = accept(502);
        jobs.findViewById(R.id.btnJobStatus).performClick();
        Activity atPickup = host.waitForActivity(5000);
        assertTrue(atPickup instanceof AtPickupMessagingActivity);
        assertTrue(host.waitUntil(() -> state(502, "at pickup"), 5000));
        // Leaving the at-pickup screen returns to the jobs screen, where the next press is made.
        atPickup.onBackPressed();

        jobs.findViewById(R.id.btnJobStatus).performClick();
        // The first press after pickup puts the passenger on board and sets the first drop as the
        // current destination.
        assertTrue(host.waitUntil(() -> state(502, "on board") && job(502).optInt("currentDestination") == 1, 5000));
        jobs.findViewById(R.id.btnJobStatus).performClick();
        // A further press moves on to drop 2, and the screen then shows that drop's address.
        assertTrue(host.waitUntil(() -> job(502).optInt("currentDestination") == 2, 5000));
        assertTrue(AppHost.visibleTexts(jobs.getWindow().getDecorView()).toString().contains("Kings Cross Station"));
        // Two more presses finish the last drop and bring up the fare screen.
        jobs.findViewById(R.id.btnJobStatus).performClick();
        jobs.findViewById(R.id.btnJobStatus).performClick();

        Activity fare = host.waitForActivity(5000);
        assertTrue(String.valueOf(fare), fare instanceof FareDetailsActivity);
        assertTrue(AppHost.visibleTexts(fare.getWindow().getDecorView()).contains("32.00"));
        fare.findViewById(R.id.btnCash).performClick();
        assertTrue(host.waitUntil(() -> state(502, "completed"), 10000));
        // Paying cash sends 32.00 as the total fare, and the server stores it as totalFare.
        assertEquals(32, job(502).getDouble("totalFare"), 0.001);
        assertTrue(host.waitUntil(() -> ClientData.getCurrentJobsCount() == 0, 5000));
    }

    /** Takes the single-drop job on screen from pickup to the fare screen and pays cash. */
    private void completeCash(Activity jobs) throws Exception {
        // The first press marks the pickup and opens the at-pickup screen, which is then closed.
        jobs.findViewById(R.id.btnJobStatus).performClick();
        host.waitForActivity(5000).onBackPressed();
        // With one drop, one press sets the passenger on board and the next leads to the fare
        // screen. That is one press fewer than job 502's two drops.
        for (int press = 0; press < 2; press++) {
            jobs.findViewById(R.id.btnJobStatus).performClick();
        }
        // The next activity is the fare screen, where the driver pays by cash.
        host.waitForActivity(5000).findViewById(R.id.btnCash).performClick();
    }

    @Test
    public void theNextOfferAfterACompletedJobOpensAsTheNewJob() throws Exception {
        completeCash(accept(501));
        // With no job left, the dashboard comes back, so the next offer starts from an empty job
        // list.
        assertTrue(host.waitForActivity(10000) instanceof CMSMainActivity);
        assertTrue(state(501, "completed") && ClientData.getCurrentJobsCount() == 0);
        take(503);
        Activity jobs = host.waitForActivity(10000);
        List<String> texts = AppHost.visibleTexts(jobs.getWindow().getDecorView());
        // The jobs screen shows job 503's customer, pickup and fare rather than anything left over
        // from 501.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Ravi Shah", "Central Station", "55.00")));
        jobs.findViewById(R.id.btnJobStatus).performClick();
        // The status press acts on 503 alone; 501 stays completed.
        assertTrue(host.waitUntil(() -> state(503, "at pickup") && state(501, "completed"), 5000));
    }

    @Test
    public void anOfferAcceptedDuringAJobIsCountedAndComesUpWhenTheJobIsPaid() throws Exception {
        Activity jobs = accept(501);
        Activity offer = take(503);
        // The second offer is accepted while 501 runs: the offer screen closes and 503 is assigned
        // on the server, but the jobs screen stays on 501.
        assertTrue(host.waitUntil(() -> offer.isFinishing() && state(503, "assigned"), 10000));
        // The job counter shows both held jobs.
        assertEquals("2", ((TextView) jobs.findViewById(R.id.numberOfJobs)).getText().toString());
        completeCash(jobs);
        // Once 501 is paid, the same jobs screen moves on to show job 503's details.
        assertTrue(host.waitUntil(() -> AppHost.visibleTexts(jobs.getWindow().getDecorView()).containsAll(Arrays.asList("Ravi Shah", "Central Station", "55.00")), 10000));
        // The special-instructions label must not be left on screen from the previous job.
        assertTrue(!AppHost.visibleTexts(jobs.getWindow().getDecorView()).contains(jobs.getString(R.string.lay_special_instructions)));
        jobs.findViewById(R.id.btnJobStatus).performClick();
        assertTrue(host.waitUntil(() -> state(503, "at pickup") && state(501, "completed"), 5000));
    }

    private void driveTo(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // A small accuracy and current timestamps make the fix a recent one.
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(System.nanoTime());
        // The shadow passes this fix to the app's location listeners, as a GPS update would.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    private static boolean dialogShows(String text) {
        // Only dialogs still showing count; dismissed dialogs stay in ShadowDialog's list.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && AppHost.visibleTexts(d.getWindow().getDecorView()).contains(text));
    }

    private boolean alerted(String op) {
        JSONArray alerts = server.data().optJSONArray("alerts");
        // No alerts array means no alert has arrived, so the loop is skipped and false is
        // returned.
        for (int i = 0; alerts != null && i < alerts.length(); i++) {
            // Alerts are matched on their MSG_OC code given as text, for example "58".
            if (op.equals(alerts.optJSONObject(i).optString("MSG_OC"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aPassengerWhoDoesNotShowEndsTheJobAsNoShow() throws Exception {
        // ValidateAtPickup is turned on in the company data before log-in.
        server.data().getJSONObject("company").put("ValidateAtPickup", true);
        Activity jobs = accept(501);
        // A fix near the pickup leads to alert 58, the same alert the reconnect test below waits
        // for.
        driveTo(51.5035, -0.1277);
        assertTrue(host.waitUntil(() -> alerted("58"), 10000));
        jobs.findViewById(R.id.btnJobStatus).performClick();
        host.waitForActivity(5000).onBackPressed();
        assertTrue(host.waitUntil(() -> state(501, "at pickup"), 5000));

        // No show is offered from the options menu once the job is at pickup.
        shadowOf(jobs).clickMenuItem(R.id.itemNoShow);
        host.idle();
        ((AlertDialog) AppHost.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitUntil(() -> state(501, "no show"), 5000));
        // After a no show the jobs screen closes and the app holds no job.
        assertTrue(host.waitUntil(() -> jobs.isFinishing() && ClientData.getCurrentJobsCount() == 0, 5000));
    }

    @Test
    public void aRecallFromTheServerEndsTheJobOnScreen() throws Exception {
        Activity jobs = accept(501);
        // The update command changes job 501's F value to 25.00, and the screen is expected to
        // show the new fare.
        server.command("update 101 501 F 25.00");
        assertTrue(host.waitUntil(() -> AppHost.visibleTexts(jobs.getWindow().getDecorView()).contains("25.00"), 10000));
        assertTrue(host.waitForActivity(5000) instanceof MessageBoxActivity);
        // The app raises a message box and a status-changed dialog for the update.
        assertTrue(dialogShows(jobs.getString(R.string.job_status_changed)));
        server.command("status 101 501 Recall");
        assertTrue(host.waitUntil(() -> jobs.isFinishing() && ClientData.getCurrentJobsCount() == 0, 10000));
        // Drains the activities started by the recall until none has come for 1 s.
        while (host.waitForActivity(1000) != null) {
            // the office's message box and the main screen come up
        }
        assertTrue(dialogShows("Job status changed: Recalled by the office"));
        // After a recall, the server has released the job back to free.
        assertEquals("free", job(501).optString("state"));
    }

    @Test
    public void atAPickupWithoutAPlaceTheDriverConfirmsCallsTheCustomerThroughTheServerAndSendsPanicAndMessages() throws Exception {
        // CallServer and ValidateAtPickup are both switched on before log-in reads the company
        // data.
        server.data().getJSONObject("company").put("CallServer", true).put("ValidateAtPickup", true);
        // Job 501 is set to RorC Call and has PLA and PLO removed before it is offered.
        job(501).put("RorC", "Call").remove("PLA");
        job(501).remove("PLO");
        Activity jobs = accept(501);
        jobs.findViewById(R.id.btnJobStatus).performClick();
        // With PLA and PLO gone, the status press asks the driver to confirm being at the pickup
        // address.
        assertTrue(host.waitUntil(() -> dialogShows("Are you at the customer pickup address ?"), 5000));
        ((AlertDialog) AppHost.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity atPickup = host.waitForActivity(5000);
        atPickup.findViewById(R.id.btnCallToCustomer).performClick();
        // Calling the customer sends alert 46 through the server and closes the at-pickup screen.
        assertTrue(host.waitUntil(() -> alerted("46") && atPickup.isFinishing(), 5000));

        shadowOf(jobs).clickMenuItem(R.id.itemPanic);
        shadowOf(jobs).clickMenuItem(R.id.itemBigCarNeeded);
        // Panic sends alert 4; big car needed is sent as a driver message, and it is the only
        // message so far.
        assertTrue(host.waitUntil(() -> alerted("4") && server.data().optJSONArray("messages").length() == 1, 5000));
        assertEquals(jobs.getString(R.string.Big_Car_Needed_String), server.data().getJSONArray("messages").getJSONObject(0).getString("message"));
    }

    @Test
    public void aUkMobileNumberIsTakenWithItsCountryPrefix() {
        // Both the + form and the 00 form of the country prefix count as a UK mobile number.
        assertTrue(AtPickupMessagingActivity.isUKMobileNumber("+447700900123"));
        assertTrue(AtPickupMessagingActivity.isUKMobileNumber("00447700900123"));
    }

    @Test
    public void atPickupIsRefusedFarFromThePickup() throws Exception {
        // With a 100 m threshold and the pickup check on, the status press is refused at a fix far
        // from the pickup.
        server.data().getJSONObject("company").put("ValidateAtPickup", true).put("PDThresholdMeters", 100);
        Activity jobs = accept(501);
        driveTo(51.5308, -0.1238);
        // The test waits until this very fix reaches ClientData, so the check runs against it and
        // not a stale one.
        assertTrue(host.waitUntil(() -> ClientData.getLocation() != null && ClientData.getLocation().getLatitude() == 51.5308, 10000));
        jobs.findViewById(R.id.btnJobStatus).performClick();
        assertTrue(host.waitUntil(() -> dialogShows("At Pickup not allowed!"), 5000));
        ((AlertDialog) AppHost.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Refusing leaves the server state at assigned and keeps the driver on JobsActivity.
        assertEquals("assigned", job(501).optString("state"));
        assertEquals(JobsActivity.class, host.current().getClass());
    }

    @Test
    public void aStatusChangeQueuedWhenTheScreenIsRecreatedIsStillCarriedOut() throws Exception {
        Activity jobs = accept(501);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        Bundle state = new Bundle();
        // Captures the state that the jobs screen saves when it is torn down.
        instrumentation.callActivityOnSaveInstanceState(jobs, state);
        StatusChange recall = new StatusChange();
        recall.JobId = "501";
        recall.Details = "{\"jobId\":501,\"jobStatus\":\"Recall\"}";
        // A Recall is appended to the saved status-change queue, as if it had been waiting when
        // the screen was destroyed.
        state.<StatusChange>getParcelableArrayList("jobStatusChangeQueue").add(recall);
        Parcel parcel = Parcel.obtain();
        // The bundle goes through a Parcel so the queued StatusChange is written and read back
        // rather than kept as the same object.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The test's class loader is given so the StatusChange entries can be read back from the
        // parcel.
        Bundle saved = parcel.readBundle(getClass().getClassLoader());
        jobs.finish();
        host.idle();

        // A new JobsActivity starts from the round-tripped bundle; the old one has already
        // finished.
        Activity again = Robolectric.buildActivity(JobsActivity.class).setup(saved).get();
        server.command("status 101 501 APU");
        // The new screen must still carry out the queued Recall, which closes it and leaves no
        // jobs.
        assertTrue(host.waitUntil(() -> again.isFinishing() && ClientData.getCurrentJobsCount() == 0, 10000));
    }

    @Test
    public void theDriverReadsTheDetailsNavigatesToThePickupAndWaitsThere() throws Exception {
        // V_DW on job 501 is set to 0.5 before the offer, so the waiting charge shows on its fare.
        job(501).put("V_DW", 0.5);
        Activity jobs = accept(501);
        shadowOf(jobs).clickMenuItem(R.id.itemJobDetail);
        Activity details = host.waitForActivity(5000);
        assertTrue(AppHost.visibleTexts(details.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Dana Price", "Ring on arrival", "Booked")));
        details.onBackPressed();

        shadowOf(jobs).clickMenuItem(R.id.itemRoute);
        assertTrue(host.waitUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 5000));
        // The route item launches navigation to the pickup's postcode and country, not to
        // coordinates.
        assertEquals("google.navigation:q=SW1A 2AA, United Kingdom", shadowOf(host.app).getNextStartedActivity().getData().toString());

        jobs.findViewById(R.id.btnJobStatus).performClick();
        host.waitForActivity(5000).onBackPressed();
        shadowOf(jobs).clickMenuItem(R.id.itemStartWaitingTime);
        assertTrue(host.waitForActivity(5000) instanceof WaitingTimeActivity);
        host.current().onBackPressed();
        // Waiting time can be started only after the at-pickup press, and its layout shows while
        // the wait runs.
        assertEquals(View.VISIBLE, jobs.findViewById(R.id.waitingTimeLayout).getVisibility());
        // Waiting at least one second gives a non-zero time to charge.
        assertTrue(host.waitUntil(() -> ClientData.getCurrentJob().getTotalWaitingTimeInSec() >= 1, 5000));
        shadowOf(jobs).clickMenuItem(R.id.itemStopWaitingTime);
        assertEquals(View.GONE, jobs.findViewById(R.id.waitingTimeLayout).getVisibility());
        // A started minute of waiting at 0.50 on the quoted 18.50.
        assertEquals("19.00", ((TextView) jobs.findViewById(R.id.jobFare)).getText().toString());
        // Stopping the wait also clears the job's extra-waiting flag.
        assertTrue(!ClientData.getCurrentJob().is_IsExtraWaitingTimeStarted());
    }

    @Test
    public void aDriveAsDirectedJobReopenedOnBoardShowsThePickupPageAndStillCountsMiles() throws Exception {
        Activity jobs = accept(504);
        jobs.findViewById(R.id.btnJobStatus).performClick();
        host.waitForActivity(5000).onBackPressed();
        jobs.findViewById(R.id.btnJobStatus).performClick();
        assertTrue(host.waitUntil(() -> state(504, "on board"), 5000));
        // Saves state into a bundle that is thrown away, so the new screen below has to rebuild
        // itself from ClientData.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(jobs, new Bundle());
        jobs.finish();
        host.idle();

        // The screen is rebuilt with no saved state while job 504 is still on board.
        Activity again = Robolectric.buildActivity(JobsActivity.class).setup().get();
        ViewFlipper pages = again.findViewById(R.id.linearLayout6);
        assertEquals("Pickup", ((TextView) ((ViewGroup) pages.getChildAt(0)).getChildAt(0)).getText().toString());
        // The flipper's first page is headed Pickup, yet the second page is shown because the
        // passenger is on board.
        assertEquals(1, pages.getDisplayedChild());
        // The one-element array lets the lambda move the latitude on each poll; every step north
        // is 0.001 degrees, about 111 m.
        double[] north = {51.5010};
        assertTrue(host.waitUntil(() -> {
            driveTo(north[0] += 0.001, -0.1416);
            // Fixes keep coming until the job has counted some distance, which shows that mileage
            // still runs on the rebuilt screen.
            return ClientData.getCurrentJob().getTotalMobileDistance() > 0;
        }, 20000));
    }

    @Test
    public void aWaitRunningWhenTheWaitingServiceStartsIsStoredWhenItStopsBeforeAnyFix() throws Exception {
        // A minimal job parsed straight from JSON, with a wait already running, is the only job
        // held.
        Job job = Job.parseJob("{\"jobId\":7,\"F\":20,\"PT\":\"Cash\"}");
        job.set_IsExtraWaitingTimeStarted(true);
        job.set_startExtraWaitingTime(System.currentTimeMillis());
        ClientData.reset();
        ClientData.addJob(job);
        try {
            // The service is created and destroyed before any location fix reaches it.
            Robolectric.buildService(AutomateWaitingTime.class).create().destroy();
            // Stopping the service stores the running wait and clears the flag.
            assertTrue(!job.is_IsExtraWaitingTimeStarted());
        } finally {
            // Resetting in finally keeps job 7 out of later tests even when the assertion fails.
            ClientData.reset();
        }
    }

    @Test
    public void aNearToPickupAlertThatCouldNotBeSentGoesOutOnAFixAfterTheReconnect() throws Exception {
        accept(501);
        CMSServiceBinder binder = ClientData.getBinder();
        // Stopping the server drops the app's socket; the test waits until the binder sees that.
        server.stop();
        assertTrue(host.waitUntil(() -> !binder.isSocketConnected(), 10000));
        // This fix near the pickup comes while the app has no connection, so the alert cannot be
        // sent yet.
        driveTo(51.5035, -0.1277);
        assertTrue(host.waitUntil(() -> ClientData.getLocation() != null, 5000));
        // The pause lets the app handle the fix before the server comes back.
        Thread.sleep(1000);
        // The server restarts on the same port with the same data object, so the app can reconnect
        // and job 501 is still assigned to it.
        server = new DispatchServer(server.getPort(), server.data());
        assertTrue(host.waitUntil(binder::isSocketConnected, 30000));
        // Only a fix that comes after the reconnect sends alert 58.
        driveTo(51.5050, -0.1277);
        assertTrue(host.waitUntil(() -> alerted("58"), 10000));
    }

    @Test
    public void aDriveAsDirectedJobIsCompletedWithWhereThePassengerLeft() throws Exception {
        Activity jobs = accept(504);
        // The fix is given before the job starts, and the app holds it as the last location when
        // the job completes.
        driveTo(51.5010, -0.1416);
        jobs.findViewById(R.id.btnJobStatus).performClick();
        host.waitForActivity(5000).onBackPressed();
        jobs.findViewById(R.id.btnJobStatus).performClick();
        assertTrue(host.waitUntil(() -> state(504, "on board"), 5000));
        jobs.findViewById(R.id.btnJobStatus).performClick();
        // Drive-as-directed job 504 reaches the fare screen on the second press after on board.
        jobs.findViewById(R.id.btnJobStatus).performClick();
        Activity fare = host.waitForActivity(5000);
        fare.findViewById(R.id.btnCash).performClick();
        assertTrue(host.waitUntil(() -> state(504, "completed") && job(504).has("savedDestination"), 10000));
        // The saved destination is where the app last placed the car, 51.501 from the fix above.
        assertEquals(51.501, job(504).getJSONObject("savedDestination").getDouble("latitude"), 1e-6);
        assertTrue(host.waitUntil(() -> ClientData.getCurrentJobsCount() == 0, 5000));
    }
}
