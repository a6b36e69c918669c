/*
 * Exercises the end-of-job screens through AppHost against a local DispatchServer. job() puts one
 * job both in the server's jobs array and in ClientData, and keeps the server copy in serverJob so
 * a test can read back the payments, state and signature the app sends. A test opens a screen with
 * host.start, clicks its views, then asserts on shown text, toasts or the result intent. Screens
 * that a screen starts itself are fetched with host.waitForActivity, and their results are passed
 * back with returnTo.
 */
package co.velrezo.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import co.dorvalin.cmsmobile.zebra.ReportConfiguration;
import co.dorvalin.cmsmobile.zebra.ReportDetail;
import co.dorvalin.cmsmobile.zebra.reports.JobReceiptPrint;
import co.velrezo.cms_common.util.PrinterSettingUtil;
import co.velrezo.mobile.AppHost;
import co.velrezo.mobile.R;
import co.velrezo.mobile.activities.stripePay.StripePayActivityKt;
import co.velrezo.mobile.activities.stripePay.StripePayViewModel;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.Job;
import co.velrezo.mobile.data.JobStatus;

import com.stripe.android.Stripe;
import com.stripe.android.view.CardInputWidget;
import com.sumup.merchant.api.SumUpAPI;

import dispatch.DispatchServer;

import io.card.payment.CardIOActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The screens a job ends through: fare, extras, payments, signature and receipt (F1-F7). */
@RunWith(RobolectricTestRunner.class)
public class FarePaymentTest {
    private DispatchServer server;
    private AppHost host;
    /**
     * The server-side JSON of the last job() call; tests read from it the payments, state and
     * signature that reach the server.
     */
    private JSONObject serverJob;

    @Before
    public void setUp() throws Exception {
        // Clears cached singletons, then finishes every current job, so job() returns the job it
        // adds rather than one left over in ClientData.
        AppHost.forgetSingletons();
        while (ClientData.getCurrentJobsCount() > 0) {
            ClientData.finishCurrentJob();
        }
        server = new DispatchServer(0, DispatchServer.load(DispatchServer.DEFAULT_DATA));
        // ECL caps the extra charges (the refusal toast below ends in 10.0). CCR adds 5% to a card
        // payment, so a fare of 20 is charged as 21.00.
        server.data().getJSONObject("company").put("ECL", 10).put("CCR", 0.05);
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        // The approval switches are static and would stay set across tests, so each test starts
        // again with payments declined.
        Stripe.setApprovePaymentsForTests(false);
        SumUpAPI.approveCheckoutsForTests = false;
        server.stop();
    }

    /** A job of driver 101 held by the server and by the app, as the jobs screen holds it. */
    private Job job(String more) throws Exception {
        // Every job is job 9001 of call 101, with a fare of 20, 12.5 miles and 5 minutes of
        // waiting. The argument is spliced in before the closing brace, so it must be empty or
        // begin with a comma.
        JSONObject json = new JSONObject("{\"jobId\":9001,\"callNo\":\"101\",\"CN\":\"Ann Lee\",\"CE\":\"ann@example.com\","
                + "\"CNO\":\"07700900000\",\"PA\":\"1 Station Road\",\"DA\":\"Central Station\",\"F\":20,\"PT\":\"Cash\",\"PM\":12.5,"
                + "\"WT\":5,\"SRC\":1.5,\"V_DW\":0.5" + more + "}");
        server.data().getJSONArray("jobs").put(json);
        serverJob = json;
        // The app gets the job as text, so its job is not the serverJob object itself.
        ClientData.addJob(json.toString());
        return ClientData.getCurrentJob();
    }

    /**
     * isJobCompleted false shows the fare during the job; true gives the end-of-job screen with
     * the payment buttons.
     */
    private Activity fareDetails(boolean completed) {
        return host.start(new Intent(host.app, FareDetailsActivity.class).putExtra("isJobCompleted", completed));
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private void returnTo(Activity caller, Activity started) {
        // Robolectric does not deliver a finished activity's result on its own. This passes the
        // started intent, the result code and the data to the caller's onActivityResult, then runs
        // the main looper so the caller's handling completes.
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        host.idle();
    }

    private String status(Activity activity) {
        // Fails unless the screen finished with RESULT_OK; the chosen outcome comes back in the
        // status extra.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("status");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void fareDetailsShowTheFareDuringTheJobAndReturnTheChosenPaymentAtTheEnd() throws Exception {
        host.logIn(server, "101", "1234");
        job(",\"DAD\":false");
        Activity during = fareDetails(false);
        // From job()'s fields, F 20, PM 12.5 and WT 5 show as 20.00, 12.50 and 5:00, and the cash
        // button stays hidden while the job runs.
        assertEquals("20.00", text(during, R.id.TotalFare));
        assertEquals("12.50", text(during, R.id.tvTotalMiles));
        assertEquals("5:00", text(during, R.id.tvTotalWaitingTime));
        assertEquals(View.GONE, during.findViewById(R.id.btnCash).getVisibility());

        Activity end = fareDetails(true);
        assertEquals(View.VISIBLE, end.findViewById(R.id.btnCreditCard).getVisibility());
        end.findViewById(R.id.btnCash).performClick();
        assertEquals("Cash", status(end));
        // A screen ends once it returns a result, so each payment choice gets a freshly started
        // screen.
        Activity card = fareDetails(true);
        card.findViewById(R.id.btnCreditCard).performClick();
        assertEquals("Credit Card", status(card));
    }

    @Test
    public void extraChargesAndAPriceUpdateChangeTheFinalFareWithinTheirLimits() throws Exception {
        host.logIn(server, "101", "1234");
        Job job = job("");
        Activity extras = host.start(new Intent(host.app, AddExtraChargesActivity.class));
        ((TextView) extras.findViewById(R.id.txtExtraCharges)).setText("12");
        // 12 exceeds the ECL of 10, so the screen refuses it with a toast and stays open.
        extras.findViewById(R.id.btnAddExtraCharges).performClick();
        assertEquals(extras.getString(R.string.Maximum_Extra_Charges_limit) + "10.0", ShadowToast.getTextOfLatestToast());
        ((TextView) extras.findViewById(R.id.txtExtraCharges)).setText("7.5");
        // 7.5 fits within the limit, so the screen finishes and the final fare becomes 20 + 7.5 =
        // 27.5.
        extras.findViewById(R.id.btnAddExtraCharges).performClick();
        assertTrue(extras.isFinishing());
        assertEquals(27.5, job.getFinalTotalFare(), 1e-9);
        assertEquals("7.50", text(fareDetails(false), R.id.tvExtraCharges));

        Activity price = host.start(new Intent(host.app, PriceUpdateActivity.class));
        ((TextView) price.findViewById(R.id.txtUpdatedFare)).setText("19");
        // 19 is under both the base fare of 20 and the 27.5 now reached, and is refused.
        price.findViewById(R.id.btnUpdateFare).performClick();
        assertEquals(price.getString(R.string.Amount_can_not_be_less), ShadowToast.getTextOfLatestToast());
        ((TextView) price.findViewById(R.id.txtUpdatedFare)).setText("32.5");
        // 32.5 replaces the whole final fare, extras included, rather than adding to it: the total
        // becomes 32.5, not 40.
        price.findViewById(R.id.btnUpdateFare).performClick();
        assertTrue(price.isFinishing());
        assertEquals(32.5, job.getFinalTotalFare(), 1e-9);
        assertEquals("32.50", text(fareDetails(false), R.id.TotalFare));
    }

    @Test
    public void withoutAJobTheExtraChargesAndPriceScreensClose() {
        // With no login and no current job left by setUp, both screens finish as soon as they
        // start.
        assertTrue(host.start(new Intent(host.app, AddExtraChargesActivity.class)).isFinishing());
        assertTrue(host.start(new Intent(host.app, PriceUpdateActivity.class)).isFinishing());
    }

    /**
     * The de-DE qualifier gives a locale with a decimal comma. Both screens refuse a lone point,
     * while 32.5 typed with a point is still taken as 32.5.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void aLonePointIsRefusedAndACommaLocaleUpdatesAndChargesTheFare() throws Exception {
        host.logIn(server, "101", "1234");
        Job job = job("");
        Activity extras = host.start(new Intent(host.app, AddExtraChargesActivity.class));
        ((TextView) extras.findViewById(R.id.txtExtraCharges)).setText(".");
        extras.findViewById(R.id.btnAddExtraCharges).performClick();
        assertEquals(extras.getString(R.string.wrong_input), ShadowToast.getTextOfLatestToast());
        Activity price = host.start(new Intent(host.app, PriceUpdateActivity.class));
        ((TextView) price.findViewById(R.id.txtUpdatedFare)).setText(".");
        price.findViewById(R.id.btnUpdateFare).performClick();
        assertEquals("Invalid Fare Provided", ShadowToast.getTextOfLatestToast());
        ((TextView) price.findViewById(R.id.txtUpdatedFare)).setText("32.5");
        price.findViewById(R.id.btnUpdateFare).performClick();
        assertEquals(32.5, job.getFinalTotalFare(), 1e-9);

        // With checkouts approved, the SumUp button leads to two screens in turn. Each screen's
        // result is handed back before the next is awaited, and the fare screen then returns
        // sumup.
        SumUpAPI.approveCheckoutsForTests = true;
        Activity fare = fareDetails(true);
        fare.findViewById(R.id.btnSumUp).performClick();
        returnTo(fare, host.waitForActivity(5000));
        returnTo(fare, host.waitForActivity(5000));
        assertEquals("sumup", status(fare));
    }

    @Test
    public void aCardEnteredOnTheDeviceIsPrefilledChargedAndTheRefusalShown() throws Exception {
        host.logIn(server, "101", "1234");
        // The card object holds details captured on the device. The form fills in from it after it
        // starts, so the test waits for the first name before reading the other fields.
        job(",\"card\":{\"CCFN\":\"Ann\",\"CCLN\":\"Lee\",\"CCPC\":\"SW1A 1AA\",\"CCCIT\":\"London\",\"CCNo\":\"4000000000000002\"}");
        Activity form = host.start(new Intent(host.app, CreditCardActivity.class));
        assertTrue(host.waitUntil(() -> text(form, R.id.txtFirstName).equals("Ann"), 10000));
        assertEquals("London", text(form, R.id.txtCity));
        // Next moves to the second page, which holds the number and the total: the fare of 20 plus
        // the CCR of 5% gives 21.00.
        form.findViewById(R.id.btnCCNext).performClick();
        assertEquals("4000000000000002", text(form, R.id.txtCreditCardNumber));
        assertEquals("21.00", text(form, R.id.TotalFare));
        ((TextView) form.findViewById(R.id.txtSecuirtyCode)).setText("123");
        // The expiry button opens a date dialog. Pressing its OK without changes keeps the current
        // month, shown as two-digit month, dash, four-digit year.
        form.findViewById(R.id.btnExpiry).performClick();
        java.util.ArrayList<View> ok = new java.util.ArrayList<>();
        AppHost.shownDialog().getWindow().getDecorView().findViewsWithText(ok, form.getString(android.R.string.ok), View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        assertEquals(String.format("%tm-%<tY", new Date()), text(form, R.id.btnExpiry));
        // Continue charges the card. The server declines it and records the attempt with the
        // amount 21.0, the card's last four digits and the result.
        form.findViewById(R.id.btnCCContinue).performClick();

        assertTrue(host.waitUntil(() -> AppHost.shownDialog() != null
                && AppHost.visibleTexts(AppHost.shownDialog().getWindow().getDecorView()).contains("The card was declined."), 10000));
        JSONObject payment = serverJob.getJSONArray("payments").getJSONObject(0);
        assertEquals(21.0, payment.getDouble("amount"), 1e-9);
        assertEquals("0002", payment.getString("card"));
        assertEquals("declined", payment.getString("result"));
    }

    @Test
    public void theScanIconOpensCardIoWhoseManualEntryFillsTheForm() throws Exception {
        host.logIn(server, "101", "1234");
        job("");
        Activity form = host.start(new Intent(host.app, CreditCardActivity.class));
        form.findViewById(R.id.img_scan).performClick();
        // The scan icon first opens CardIOActivity, which in turn opens its manual entry screen.
        assertTrue(host.waitForActivity(5000) instanceof CardIOActivity);
        // card.io's scanner can't run here (no native scanner, no camera), so it opens its manual entry: fields 100-102.
        Activity entry = host.waitForActivity(5000);
        String[] typed = {"4000000000000002", "12/30", "123"};
        for (int i = 0; i < typed.length; i++) {
            ((TextView) entry.findViewById(100 + i)).setText(typed[i]);
        }
        java.util.ArrayList<View> done = new java.util.ArrayList<>();
        entry.getWindow().getDecorView().findViewsWithText(done, "Done", View.FIND_VIEWS_WITH_TEXT);
        // Done returns the typed card to the form: the number regrouped in fours, 12/30 as 12-2030
        // and the code unchanged. No further screen opens afterwards.
        done.get(0).performClick();
        assertTrue(host.waitUntil(() -> text(form, R.id.txtCreditCardNumber).equals("4000 0000 0000 0002"), 5000));
        assertEquals("12-2030", text(form, R.id.btnExpiry));
        assertEquals("123", text(form, R.id.txtSecuirtyCode));
        assertNull(host.waitForActivity(1000));
    }

    @Test
    public void stripeDeclinesTheCardUntilATestApprovesItThenThanksTheCustomer() throws Exception {
        // With Stripe named as the card service, plus a client key, the credit card button opens
        // the Stripe pay screen instead of the card form.
        server.data().getJSONObject("company").put("CardPaymentServiceType", "Stripe").put("CardPaymentClientKey", "pk_test_velrezo");
        host.logIn(server, "101", "1234");
        job("");
        Activity fare = fareDetails(true);
        fare.findViewById(R.id.btnCreditCard).performClick();
        Activity stripe = host.waitForActivity(5000);
        assertTrue(stripe instanceof StripePayActivityKt);
        // This screen shows the plain fare of 20 unformatted, with no CCR added.
        assertEquals("20.0", text(stripe, R.id.TotalFare));
        CardInputWidget card = stripe.findViewById(R.id.cardInputWidget);
        card.setCardNumber("4000000000003220");
        card.setExpiryDate(12, 2030);
        card.setCvcCode("123");

        // Pay starts a screen whose result must be handed back. With approval off, the payment
        // fails and a toast reports it.
        stripe.findViewById(R.id.btnPay).performClick();
        returnTo(stripe, host.waitForActivity(10000));
        assertTrue(host.waitUntil(() -> "Payment Failed - Method Required".equals(ShadowToast.getTextOfLatestToast()), 5000));

        // The total is changed through the screen's view model before the second attempt, so the
        // approved payment is for 24.0.
        new ViewModelProvider((StripePayActivityKt) stripe).get(StripePayViewModel.class).totalCostUpdated("24.0");
        Stripe.setApprovePaymentsForTests(true);
        stripe.findViewById(R.id.btnPay).performClick();
        returnTo(stripe, host.waitForActivity(10000));
        // After approval a thank-you screen follows. Its done button closes it, and the Stripe
        // screen then finishes and returns stripe to the fare screen.
        Activity thanks = host.waitForActivity(5000);
        assertTrue(thanks instanceof ThankYouActivity);
        thanks.findViewById(R.id.btnThankYouDone).performClick();
        returnTo(stripe, thanks);
        assertTrue(stripe.isFinishing());
        returnTo(fare, stripe);
        assertEquals("stripe", status(fare));
        // The declined attempt is recorded as well, so the approved one is the second payment; its
        // amount is stored as the text 24.0.
        assertEquals(2, serverJob.getJSONArray("payments").length());
        assertEquals("24.0", serverJob.getJSONArray("payments").getJSONObject(1).getString("amount"));
    }

    @Test
    public void theCardReaderChargesTheFinalFareOnceATestApprovesIt() throws Exception {
        host.logIn(server, "101", "1234");
        // The extra charge of 4 raises the final fare to 24, the amount the reader is asked to
        // take.
        job("").set_extraCharges(4);
        Activity fare = fareDetails(true);
        assertEquals(View.VISIBLE, fare.findViewById(R.id.btnSumUp).getVisibility());
        fare.findViewById(R.id.btnSumUp).performClick();
        returnTo(fare, host.waitForActivity(5000));
        returnTo(fare, host.waitForActivity(5000));
        // Without approval the checkout fails; the fare screen stays open and shows a toast.
        assertEquals("Transaction failed", ShadowToast.getTextOfLatestToast());

        SumUpAPI.approveCheckoutsForTests = true;
        fare.findViewById(R.id.btnSumUp).performClick();
        returnTo(fare, host.waitForActivity(5000));
        returnTo(fare, host.waitForActivity(5000));
        assertEquals("sumup", status(fare));
        // Finds the SumUp log line of the checkout that ended with result 1. It must show 24.00
        // GBP taken and the job's CE address as the receipt email.
        String checkout = ShadowLog.getLogsForTag("SumUpAPI").stream().filter(l -> l.msg.startsWith("Checkout") && l.msg.endsWith("result 1"))
                .findFirst().get().msg;
        assertTrue(checkout, checkout.contains("total=24.00 GBP") && checkout.contains("receiptEmail=ann@example.com"));
    }

    @Test
    public void theSignatureIsKeptAndSentWithTheCompletion() throws Exception {
        host.logIn(server, "101", "1234");
        Job job = job("");
        Activity signature = host.start(new Intent(host.app, SignatureActivity.class));
        View pad = signature.findViewById(R.id.signatureView);
        long t = SystemClock.uptimeMillis();
        // A down, a move and an up, 50 ms apart, draw one stroke from (10,10) through (80,40) to
        // (120,60).
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 120, 60, 0));
        signature.findViewById(R.id.btnSaveSignature).performClick();
        assertEquals("done", status(signature));
        // The saved signature is kept in ClientData as PNG bytes.
        byte[] png = ClientData.getSignatureByteArray();
        assertNotNull(png);

        // Completing the job sends it to the server, and the wait covers that post. The signature
        // arrives Base64-encoded without line breaks, matching the bytes saved above.
        assertTrue(ClientData.getBinder().UpdateJobStatus(JobStatus.Completed, job.get_Id(), false));
        assertTrue(host.waitUntil(() -> "completed".equals(serverJob.optString("state")), 10000));
        assertEquals(android.util.Base64.encodeToString(png, android.util.Base64.NO_WRAP), serverJob.getString("Signature"));
    }

    @Test
    public void theReceiptIsPrintedInCpclToTheConfiguredTcpPrinter() throws Exception {
        // No login is needed here: the receipt is printed straight from the job and a screen to
        // print from.
        Job job = job("");
        // Port 0 lets the system pick a free port on the loopback address. The backlog of 1 allows
        // the single printer connection, and the 15 s timeout makes accept fail rather than hang.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            printer.setSoTimeout(15000);
            // Points the app's printer settings at that socket. commit writes them synchronously,
            // so they are in place before printing starts.
            android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                    .putString(PrinterSettingUtil.KEY_CONNECTIVITY_MODE, "2").putString(PrinterSettingUtil.KEY_IP, "127.0.0.1")
                    .putString(PrinterSettingUtil.KEY_PORT, String.valueOf(printer.getLocalPort())).commit();
            Activity screen = fareDetails(false);
            Bundle bundle = new Bundle();
            ReportConfiguration configuration = new ReportConfiguration(bundle, 40, 2, 10, 5, 3, 4, 1, 0, 2, 0, 3, 0, 4);
            String total = String.format("%.2f", job.getFinalTotalFare());
            // A one-element array lets the callback lambda hand out the thread it ran on, because
            // locals a lambda captures must be effectively final.
            Thread[] worker = new Thread[1];
            new JobReceiptPrint().print(screen, new ReportDetail(bundle, configuration, new Date(), "Velrezo Cars", "17-12-2026",
                    "08:30 AM", job.get_customerName(), "9001", "1 Station Road", "100% Fitness, Central Station", "", "", "",
                    "12.50", "Miles", "", "05:00", "0.00", "1.50", "0.00", "20.00", total), message -> worker[0] = Thread.currentThread());
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            try (Socket connection = printer.accept(); InputStream in = connection.getInputStream()) {
                connection.setSoTimeout(15000);
                // transferTo reads until the app closes its end, so the whole label arrives only
                // when the app has finished sending.
                in.transferTo(received);
            }
            String cpcl = received.toString("UTF-8");
            // The text must begin with the CPCL header line and end with PRINT. 100% Fitness
            // checks that a percent sign reaches the printer unchanged.
            assertTrue(cpcl, cpcl.startsWith("! 0 200 200 ") && cpcl.contains("Ann Lee") && cpcl.contains("20.00")
                    && cpcl.contains("100% Fitness") && cpcl.trim().endsWith("PRINT"));
            // The print thread ends once printing has.
            assertTrue(host.waitUntil(() -> worker[0] != null, 5000));
            // The callback's thread is the one joined, for at most 5 s, before checking that it
            // has ended.
            worker[0].join(5000);
            assertFalse(worker[0].isAlive());
        }
    }
}
