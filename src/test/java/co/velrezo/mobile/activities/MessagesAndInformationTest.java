/*
 * Runs the messenger, bidding, job history, earnings, zone and add-place screens against a
 * DispatchServer, with driver 101 logged in through AppHost. Server commands push messages and
 * bidding alerts. The test then reads the screens' list rows and toasts, and the server's
 * messages, places and job records. Several tests first complete job 701 through the binder and
 * return to the dashboard, then open the tools screens from it. Helpers wait until a button is
 * ready before clicking it, pick dates in the shown DatePickerDialog, and read list rows through
 * the adapter or by laying out the list.
 */
package co.velrezo.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.velrezo.cms_common.NotificationHelper;
import co.velrezo.mobile.AppHost;
import co.velrezo.mobile.R;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.JobStatus;
import co.velrezo.mobile.services.ChatHeadService;

import dispatch.DispatchServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

/** Messenger, bidding, history, earnings, zone screens and new places, through the app against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagesAndInformationTest {
    private DispatchServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Every test gets a new server loaded from the default data.
        server = new DispatchServer(0, DispatchServer.load(DispatchServer.DEFAULT_DATA));
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void anOperatorMessageBubblesUpOpensTheMessengerAndTheDriverAnswers() throws Exception {
        host.logIn(server, "101", "1234");
        // The chat-head bubble can be shown only when drawing over other apps is allowed.
        ShadowSettings.setCanDrawOverlays(true); // the driver lets the app draw over other apps
        server.command("message 101 Pick up at the station please");
        assertTrue(host.waitUntil(() -> AppHost.visibleTexts(bubble()).contains("New message"), 5000));
        View bubble = bubble();
        // a drag moves the banner and leaves it shown; a tap opens the messenger
        int[][] drag = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 120}, {MotionEvent.ACTION_UP, 120}, {MotionEvent.ACTION_DOWN, 120}, {MotionEvent.ACTION_UP, 120}};
        for (int i = 0; i < drag.length; i++) {
            // MotionEvent.obtain takes down time, event time, action, x, y and meta state.
            bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, drag[i][0], drag[i][1], 0, 0));
            // After the drag's ACTION_UP, the banner still shows and its window x has followed the
            // move to 120.
            if (i == 2) {
                host.idle();
                assertTrue(AppHost.visibleTexts(bubble()).contains("New message"));
                assertEquals(120, ((WindowManager.LayoutParams) bubble.getLayoutParams()).x);
            }
        }
        // The final press and lift are read as a tap, and the tap opens the messenger.
        Activity messenger = host.waitForActivity(5000);
        View chat = messenger.findViewById(R.id.messengerLayout);
        assertTrue(AppHost.visibleTexts(chat).containsAll(List.of("Operator", "Pick up at the station please")));

        ((EditText) messenger.findViewById(R.id.etxtMessage)).setText("On my way");
        click(messenger, R.id.btnSend);
        JSONArray messages = server.data().getJSONArray("messages");
        // The operator's message is index 0, so the driver's reply is the second entry.
        assertTrue(host.waitUntil(() -> messages.length() == 2, 5000));
        assertEquals("101", messages.getJSONObject(1).getString("from"));
        assertEquals("On my way", messages.getJSONObject(1).getString("message"));
        server.command("message 101 Thanks");
        // The server's next message joins the same conversation, under the driver's own line.
        assertTrue(host.waitUntil(() -> AppHost.visibleTexts(chat).containsAll(List.of("Me", "On my way", "Thanks")), 5000));
    }

    @Test
    public void aBannerNotAllowedOverOtherAppsStopsWithoutFailing() {
        ShadowSettings.setCanDrawOverlays(false);
        // Building and destroying the service must not throw while overlays are refused.
        Robolectric.buildService(ChatHeadService.class).create().destroy();
    }

    @Test
    public void aMessageShownAsANotificationIsPostedOnlyUnderTheMessengersId() throws Exception {
        // Display setting "0" is committed before log-in so the incoming message is shown as a
        // notification.
        android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("pref.messenger.message.display", "0").commit();
        host.logIn(server, "101", "1234");
        server.command("message 101 Pick up at the station please");
        ShadowNotificationManager notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(host.waitUntil(() -> notifications.getNotification(NotificationHelper.MESSENGER_NOTIFICATION) != null, 5000));
        // Nothing is posted under id 10.
        assertNull(notifications.getNotification(10));
    }

    /** The newest window on screen: the chat head's bubble floats over the app's own windows. */
    private View bubble() {
        WindowManager windows = (WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE);
        List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        // The bubble is the last view added to the window manager.
        return shown.get(shown.size() - 1);
    }

    @Test
    public void anAlertLeadsToTheBiddingJobsAndTheFirstBidWinsOne() throws Exception {
        host.logIn(server, "101", "1234");
        server.command("bidalert 101");
        Activity alert = host.waitForActivity(5000);
        assertTrue(alert instanceof BiddingJobAlertActivity);
        Activity bidding = open(alert, R.id.btnViewBiddingJobs);
        ListView list = bidding.findViewById(R.id.list);
        // The default data holds two bidding jobs, so both rows load.
        assertTrue(host.waitUntil(() -> list.getCount() == 2, 5000));
        assertTrue(rows(list).containsAll(List.of("12 Strand", "17/12/26 14:30", "Saloon", "Terminal 5")));

        // A long click on the first row shows that job's details on the same screen.
        row(list, 0).performLongClick();
        assertTrue(AppHost.visibleTexts(bidding.getWindow().getDecorView()).contains("12 Strand"));
        bidding.findViewById(R.id.btnJobAccept).performClick();
        assertTrue(host.waitUntil(() -> ClientData.getCurrentJobsCount() == 1, 5000));
        assertEquals(601, ClientData.getCurrentJob().get_Id());
        assertEquals("101", server.job(601).getString("callNo"));
        // Winning the bid takes job 601 off the server's bidding list, leaving one.
        assertEquals(1, server.data().getJSONArray("biddingJobs").length());
    }

    @Test
    public void historyShowsTheJobCompletedTodayAndItsDetails() throws Exception {
        Activity history = open(open(completeAJob(), R.id.btnTools), R.id.btnHistoryJobs);
        // The default range is enough to find job 701 completed today.
        click(history, R.id.btnGetHistoryJobs);
        ListView list = history.findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> list.getCount() == 1, 5000));
        assertTrue(rows(list).containsAll(List.of("Robin Hale", "1 Station Road", "Kings Cross")));

        row(list, 0).performLongClick();
        View details = history.findViewById(R.id.HistoryJobDetailLayout);
        assertTrue(host.waitUntil(() -> details.getVisibility() == View.VISIBLE, 5000));
        // The details view shows the pickup address and postcode joined into one text.
        assertTrue(AppHost.visibleTexts(details).containsAll(List.of("Robin Hale", "1 Station Road SW1A 1AA", "Completed", "15.00")));
    }

    @Test
    public void historyOfARangeWithoutJobsIsEmptyAndAFailedRequestCanBeRetried() throws Exception {
        Activity history = open(open(completeAJob(), R.id.btnTools), R.id.btnHistoryJobs);
        click(history, R.id.btnGetHistoryJobs);
        ListView list = history.findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> list.getCount() == 1, 5000));
        Calendar lastWeek = Calendar.getInstance();
        lastWeek.add(Calendar.DAY_OF_MONTH, -7);
        // Start and end both on the same day a week ago give a range that holds no job.
        pickDate(history, R.id.btnStartDate, lastWeek);
        pickDate(history, R.id.btnEndDate, lastWeek);
        click(history, R.id.btnGetHistoryJobs);
        assertTrue(host.waitUntil(() -> ShadowToast.showedToast("No completed jobs available"), 5000));
        // The empty result also clears the row left from the earlier search.
        assertEquals(0, list.getCount());

        server.stop();
        // A condition that never holds makes this a one-second pause that still lets the app run.
        host.waitUntil(() -> false, 1000); // the app sees the connection closed
        click(history, R.id.btnGetHistoryJobs);
        assertTrue(host.waitUntil(() -> ShadowToast.showedToast("Unable to connect to the server"), 5000));
        // After the failure the search button is enabled again, so the request can be retried.
        assertTrue(history.findViewById(R.id.btnGetHistoryJobs).isEnabled());
    }

    @Test
    public void earningsListTheJobsOfTheRangeAndTheirTotal() throws Exception {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Job 702 is added as completed yesterday, so a start date of yesterday takes in both it
        // and job 701.
        server.data().getJSONArray("jobs").put(new JSONObject().put("jobId", 702).put("callNo", "101").put("CN", "Ann Cole")
                .put("PA", "Baker Street").put("state", "completed").put("totalFare", 12.5).put("completedAt", yesterday.getTimeInMillis()));
        Activity earnings = open(open(completeAJob(), R.id.btnTools), R.id.btnJobHistory);
        pickDate(earnings, R.id.btnStartDate, yesterday);
        click(earnings, R.id.btnGetHistoryJobs);
        ListView list = earnings.findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> list.getCount() == 2, 5000));
        assertTrue(rows(list).containsAll(List.of("Ann Cole", "12.50", "Robin Hale", "15.00")));
        // The total is 12.5 plus 15.00, and it is shown as 27.5, without the two-place format of
        // the rows.
        assertEquals("27.5", ((TextView) earnings.findViewById(R.id.tvDriverEarnings)).getText().toString());
    }

    @Test
    public void theZoneScreensShowTheDriversAndJobsOfEachZone() throws Exception {
        Activity main = host.logIn(server, "101", "1234");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5080);
        here.setLongitude(-0.1280);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        TextView footer = main.findViewById(R.id.tvFooterBarZone);
        // The footer shows the fix's zone, Centre, once the app has placed the driver.
        boolean placed = host.waitUntil(() -> footer.getText().toString().contains("Centre"), 10000);
        assertTrue(footer.getText().toString(), placed);
        Activity tools = open(main, R.id.btnTools);

        ListView drivers = open(tools, R.id.btnDriversList).findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> drivers.getCount() == 1, 5000));
        // The drivers list shows a position number, the driver's number and the zone.
        assertTrue(rows(drivers).containsAll(List.of("1.", "101", "Centre")));

        // Closing the current screen returns to the tools screen before the next button is used.
        host.current().finish();
        ListView zones = open(tools, R.id.btnJobsAndDrivers).findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> zones.getCount() == 3, 5000));
        List<String> rows = rows(zones); // zone, jobs waiting, drivers
        // Each zone row gives three texts, so zone names are at indices 0, 3 and 6.
        assertEquals(List.of("Centre", "North", "Airport"), List.of(rows.get(0), rows.get(3), rows.get(6)));
        // Index 2 is Centre's driver count, and indices 7 and 8 are Airport's waiting jobs and
        // drivers.
        assertEquals(List.of("1", "1", "0"), List.of(rows.get(2), rows.get(7), rows.get(8)));

        host.current().finish();
        Activity place = open(tools, R.id.btnAddPlace);
        EditText name = place.findViewById(R.id.txtPlace);
        name.setText("Rank by the Strand");
        click(place, R.id.btnAddPlace);
        JSONArray places = server.data().getJSONArray("places");
        // The default data holds one place, so the new one is at index 1.
        assertTrue(host.waitUntil(() -> places.length() == 2, 5000));
        assertEquals("Rank by the Strand", places.getJSONObject(1).getString("name"));
        // The new place is stored at the latitude of the fix given above.
        assertEquals(51.508, places.getJSONObject(1).getDouble("latitude"), 1e-6);
    }

    /**
     * Driver 101 logs in holding a job and completes it as the jobs screen does at its end (which
     * is not this test's part); returns the dashboard the driver goes back to.
     */
    private Activity completeAJob() throws Exception {
        // Job 701 is added before log-in so that driver 101 holds it when the session starts.
        server.data().getJSONArray("jobs").put(new JSONObject().put("jobId", 701).put("callNo", "101").put("CN", "Robin Hale")
                .put("PA", "1 Station Road").put("PPC", "SW1A 1AA").put("DA", "Kings Cross").put("F", "15.00"));
        host.logIn(server, "101", "1234");
        // Completes the job through the binder, as the jobs screen would at the end of a job.
        ClientData.getBinder().UpdateJobStatus(JobStatus.Completed, 701, false);
        ClientData.finishCurrentJob();
        JSONObject job = server.job(701);
        assertTrue(host.waitUntil(() -> "completed".equals(job.optString("state")), 5000));
        // Drains the started-activity queue so later waits only see screens that the test itself
        // opens.
        while (shadowOf(host.app).getNextStartedActivity() != null) {
            // the jobs screen the dashboard asked for at log-in
        }
        // Starts the dashboard directly, since the drained queue left no screen to return to.
        return host.start(new Intent(host.app, CMSMainActivity.class));
    }

    private Activity open(Activity from, int button) throws Exception {
        click(from, button);
        return host.waitForActivity(5000);
    }

    private void click(Activity activity, int button) throws Exception {
        View view = activity.findViewById(button);
        // Buttons may be wired or enabled after the screen opens, so both are waited for.
        assertTrue(host.waitUntil(() -> view.hasOnClickListeners() && view.isEnabled(), 5000));
        view.performClick();
    }

    private void pickDate(Activity activity, int button, Calendar day) throws Exception {
        click(activity, button);
        DatePickerDialog picker = (DatePickerDialog) AppHost.shownDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The OK press sends the date to the screen, and the idle after it lets the screen's
        // handler run.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    private static View row(ListView list, int position) {
        // The list is given a 480 by 800 size so it creates its row views; before layout it has no
        // children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row's view is built from the adapter with no view to reuse, so rows off screen
            // are read too.
            texts.addAll(AppHost.visibleTexts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }
}
