/*
 * Shows the fare breakdown of the job that ClientData reports as current and lets the driver
 * choose how it is paid, then returns that choice to the calling activity. onCreate binds the
 * views and fills them once through setFareDetails. After that, each onStart runs load, which does
 * one of three things: sends account jobs to SignatureActivity, shows the payment buttons for a
 * completed job, or starts a refresh every second while waiting time or drive-as-directed is
 * counting. Cash and non-Stripe credit card return at once, while Stripe and SumUp pass through
 * further activities whose results arrive in onActivityResult. Each successful path finishes with
 * RESULT_OK and a "status" extra that names the method.
 */
package co.velrezo.mobile.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.CMSApplication;
import co.velrezo.mobile.CMSPreferencesUtil;
import co.velrezo.mobile.R;
import co.velrezo.mobile.activities.stripePay.StripePayActivityKt;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.Job;
import co.velrezo.mobile.data.PDASettings;

import com.sumup.merchant.api.SumUpAPI;
import com.sumup.merchant.api.SumUpLogin;
import com.sumup.merchant.api.SumUpPayment;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class FareDetailsActivity extends AppCompatActivity {

    private static final String TAG = "FareDetailsActivity";
    private final int CREDIT_CARD_ACTIVITY = 2;
    private final int SIGNATURE_ACTIVITY = 3;
    /**
     * Request codes for startActivityForResult; onActivityResult tells the SumUp checkout, SumUp
     * login and Stripe flows apart by these values.
     */
    private static final int SUMUP_PAY_REQUEST_CODE = 2;
    private static final int LOGIN_SUMUP_PAY_REQUEST_CODE = 4;
    private static final int STRIPE_PAY_REQUEST_CODE = 5;
    private TextView tvTotalFare, tvTotalMiles, tvTotalWaitingTime, tvTotalWaitingCost, tvSurcharge, tvExtraCharges, tvPaidFare, tvUnpaidFare;
    /**
     * Stays null when onCreate finds no current job; load and onDestroy check for that before
     * using it.
     */
    private Job currentJob = null;
    private LinearLayout extraChargesLayout, paidFareLayout, unpaidFareLayout;
    private Button btnCash, btnCreditCard, btnSumup;
    /**
     * Created only in load while the job is still running; otherwise it stays null, which
     * onDestroy checks before removing the refresh task.
     */
    private Handler mHandler;
    /**
     * Key passed to the SumUp login builder when the SumUp button is pressed.
     */
    private static String mAffiliateKey = "YOUR_SUMUP_AFFILIATE_KEY";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setWindows();
        // With no current job the screen finishes before any layout is set, so no view field is
        // bound and currentJob stays null.
        if (ClientData.getCurrentJobsCount() > 0) {
            currentJob = ClientData.getCurrentJob();
            setContentView(R.layout.fare_details);
            Toolbar upperToolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(upperToolbar);
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gradent_actionbar));
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_logo));
            tvTotalMiles = (TextView) findViewById(R.id.tvTotalMiles);
            tvTotalWaitingTime = (TextView) findViewById(R.id.tvTotalWaitingTime);
            tvTotalWaitingCost = (TextView) findViewById(R.id.tvTotalWaitingCost);
            tvSurcharge = (TextView) findViewById(R.id.tvSurcharge);
            tvPaidFare = (TextView) findViewById(R.id.tvPaidFare);
            tvUnpaidFare = (TextView) findViewById(R.id.tvUnpaidFare);
            tvExtraCharges = (TextView) findViewById(R.id.tvExtraCharges);
            paidFareLayout = (LinearLayout) findViewById(R.id.paidFareLayout);
            unpaidFareLayout = (LinearLayout) findViewById(R.id.unpaidFareLayout);
            extraChargesLayout = (LinearLayout) findViewById(R.id.extraChargesLayout);
            tvTotalFare = (TextView) findViewById(R.id.TotalFare);
            btnCash = (Button) findViewById(R.id.btnCash);
            btnCreditCard = (Button) findViewById(R.id.btnCreditCard);
            btnSumup = (Button) findViewById(R.id.btnSumUp);
            // setFareDetails writes to every view bound above without checks, so all of them must
            // be found before this first fill.
            registeredUIEventHandlers();
            setFareDetails();
        } else {
            close();
        }
    }

    /**
     * Lets the screen appear over the lock screen, wake the display and stay on while shown; the
     * same flags serve as both value and mask, so only these bits change.
     */
    private void setWindows() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();
        // load runs on every start, not only on creation, so coming back from another activity
        // re-evaluates which buttons are shown.
        load();
    }

    @Override
    protected void onPause() {
        // Records this activity's class name with the application when pausing; onDestroy removes
        // it again.
        CMSApplication.setCurrentAcitvityName(this.getClass().getName());
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy()");

        // The refresh task reposts itself every second, so it is removed here to stop
        // setFareDetails from running after the activity is gone.
        if (null != currentJob) {
            if (null != mHandler) {
                mHandler.removeCallbacks(mUpdateTimeTask);
            }
        }
        CMSApplication.removeCurrentAcitvityName(this.getClass().getName());
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        switch (requestCode) {
            case SIGNATURE_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    String status = data.getExtras().getString("status");
                    if (status.equalsIgnoreCase("done")) {

                    }
                }
                break;
            case SUMUP_PAY_REQUEST_CODE:
                // The SumUp result code is acted on only when a result intent came back;
                // sumUpCallBack maps its meaning.
                if (data != null) {
                    sumUpCallBack(resultCode);
                }
                break;

            case LOGIN_SUMUP_PAY_REQUEST_CODE:
                // After the SumUp login screen, result code 8 shows a failure toast, while 1 and
                // 11 (reported by sumUpCallBack as already logged in) both go straight on to
                // checkout; other codes do nothing.
                if (resultCode == 8) {
                    showToast("Log in failed");
                } else if (resultCode == 1) {
                    payWithSumUp();
                } else if (resultCode == 11) {
                    payWithSumUp();
                }
                break;
            case STRIPE_PAY_REQUEST_CODE:
                // A cancelled or failed Stripe payment leaves the driver on this screen to choose
                // again; only RESULT_OK finishes with status "stripe".
                if (resultCode == RESULT_OK) {
                    showToast("Job Completed Successfully");
                    Bundle b = new Bundle();
                    b.putString("status", "stripe");
                    Intent returnIntent = new Intent();
                    returnIntent.putExtras(b);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Turns a SumUp checkout result code into a toast. Only code 1 counts as success, returning
     * status "sumup" and closing; codes 2 to 11 keep the screen open, and any code outside 1 to 11
     * shows nothing.
     */
    public void sumUpCallBack(int resultCode) {
        switch (resultCode) {
            case 1:
                showToast("Job Completed Successfully");
                Bundle b = new Bundle();
                b.putString("status", "sumup");
                Intent returnIntent = new Intent();
                returnIntent.putExtras(b);
                setResult(RESULT_OK, returnIntent);
                finish();
                break;
            case 2:
                showToast("Transaction failed");
                break;
            case 3:
                showToast("Geo Location Required");
                break;
            case 4:
                showToast("Invalid Param");
                break;
            case 5:
                showToast("Invalid Token");
                break;
            case 6:
                showToast("No Connectivity");
                break;
            case 7:
                showToast("Permission Denied");
                break;
            case 8:
                showToast("Not Logged In");
                break;
            case 9:
                showToast("Duplicate Foreign Tx Id");
                break;
            case 10:
                showToast("Invalid Affiliate Key");
                break;
            case 11:
                showToast("Already Logged In");
                break;
        }
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The checkout total is the fare rounded and formatted to two decimals with a point, whatever
     * the device's locale, so the BigDecimal has exactly two fraction digits (12.3456 becomes
     * "12.35"). A fresh random foreign transaction id is made on every attempt, so a retry never
     * reuses one.
     */
    private void payWithSumUp() {
        SumUpAPI.prepareForCheckout();
        // The receipt goes to the job's customer email and contact number, and the pickup address
        // is added as extra info, with a fixed label when the job has no pickup point.
        SumUpPayment payment = SumUpPayment.builder()
                .total(new BigDecimal(String.format(Locale.US, "%.2f", ClientData.round(currentJob.getFinalTotalFare(), 2))))
                .currency(SumUpPayment.Currency.GBP)

                .title("CMS Ride")
                .receiptEmail(currentJob.get_customerEmail())
                .receiptSMS(currentJob.get_contactNo())
                .addAdditionalInfo("From", currentJob.getpickUpPoint() == null ? "HACKNEY" : currentJob.getpickUpPoint().getAddress())
                .foreignTransactionId(UUID.randomUUID().toString())
                .build();

        // The checkout result returns to onActivityResult under SUMUP_PAY_REQUEST_CODE.
        SumUpAPI.checkout(this, payment, SUMUP_PAY_REQUEST_CODE);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Decides what the screen offers from the isJobCompleted extra, which reads as false when
     * absent; it does nothing without extras or a current job.
     */
    private void load() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && currentJob != null) {
            boolean isJobCompleted = extras.getBoolean("isJobCompleted");
            if (isJobCompleted) {
                // Jobs that are both account jobs and paid on account get no payment choice; the
                // driver is sent to SignatureActivity instead.
                if (currentJob.isAccountJob() && currentJob.get_paymentType().equalsIgnoreCase("account")) {
                    Intent intent = new Intent(FareDetailsActivity.this, SignatureActivity.class);
                    startActivityForResult(intent, SIGNATURE_ACTIVITY);
                } else {
                    btnCash.setVisibility(View.VISIBLE);
                    // Credit card is offered only when PDA settings allow it, and is hidden again
                    // when Stripe is the configured processor but no client key is stored, so the
                    // Stripe path is never offered without a key.
                    if (PDASettings.is_CreditCardonPDAAllowed()) {
                        btnCreditCard.setVisibility(View.VISIBLE);
                        if (CMSPreferencesUtil.getInstance(FareDetailsActivity.this).getPaymentType().equals("Stripe")
                                && CMSPreferencesUtil.getInstance(FareDetailsActivity.this).getKeyPaymentClientKey().isEmpty()) {
                            btnCreditCard.setVisibility(View.GONE);
                        }
                    } else {
                        btnCreditCard.setVisibility(View.GONE);
                        btnSumup.setVisibility(View.GONE);
                    }
                }
            } else {
                // While the job is still running no payment can be taken; the breakdown refreshes
                // live only when extra waiting or drive-as-directed is counting, first after 100
                // ms.
                btnCash.setVisibility(View.GONE);
                btnSumup.setVisibility(View.GONE);
                btnCreditCard.setVisibility(View.GONE);
                if (currentJob.is_IsExtraWaitingTimeStarted() || currentJob.is_DriveAsDirected()) {
                    mHandler = new Handler();
                    mHandler.postDelayed(mUpdateTimeTask, 100);
                }
            }
        }
    }

    protected void registeredUIEventHandlers() {
        btnCash.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // return the selected payment type to the caller
                Bundle b = new Bundle();
                b.putString("status", "Cash");
                Intent returnIntent = new Intent();
                returnIntent.putExtras(b);
                setResult(RESULT_OK, returnIntent);
                finish();
            }

        });
        btnCreditCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With Stripe configured, the figures cached by the last setFareDetails call go to
                // StripePayActivityKt in a bundle under "BUNDLE"; waiting time travels as
                // milliseconds, and money and miles as strings from Double.toString.
                if (CMSPreferencesUtil.getInstance(FareDetailsActivity.this).getPaymentType().equals("Stripe")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("MILES", Double.toString(totalMiles));
                    bundle.putLong("WAITING_TIME", waitingTimeMillis);
                    bundle.putString("WAITING_COST", Double.toString(totalWaitingCost));
                    bundle.putString("SURCHARGE", Double.toString(surcharge));
                    bundle.putString("TOTAL_COST", Double.toString(totalCost));
                    bundle.putInt("JOB_ID", currentJob.get_Id());
                    bundle.putString("CUSTOMER_EMAIL", currentJob.get_customerEmail());

                    Intent intent = new Intent(FareDetailsActivity.this, StripePayActivityKt.class);
                    intent.putExtra("BUNDLE", bundle);
                    startActivityForResult(intent, STRIPE_PAY_REQUEST_CODE);

                } else {
                    // return the selected payment type to the caller
                    Bundle b = new Bundle();
                    b.putString("status", "Credit Card");
                    Intent returnIntent = new Intent();
                    returnIntent.putExtras(b);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }
        });

        btnSumup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SumUp payment starts at its login screen; payWithSumUp is reached from
                // onActivityResult once login reports success.
                SumUpLogin sumupLogin = SumUpLogin.builder(mAffiliateKey).build();
                SumUpAPI.openLoginActivity(FareDetailsActivity.this, sumupLogin, LOGIN_SUMUP_PAY_REQUEST_CODE);
            }
        });

    }

    /**
     * Refreshes the breakdown and reposts itself one second later on the same handler; if an
     * exception is thrown, it is logged and the cycle ends, because the repost is skipped.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            try {
                setFareDetails();
                mHandler.postAtTime(this, SystemClock.uptimeMillis() + 1000);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
        }
    };
    /**
     * Last values written by setFareDetails, read by the Stripe button so the payment screen gets
     * the figures the driver sees.
     */
    double totalCost = 0;
    long waitingTimeMillis = 0;
    double totalMiles = 0;
    double totalWaitingCost = 0;
    double surcharge = 0;

    /**
     * Works out the waiting time to show, then writes every fare field and switches the
     * extra-charge and paid/unpaid rows; it is called once from onCreate and then every second by
     * the refresh task.
     */
    private void setFareDetails() {
        long rem = 0;
        // No extra waiting yet: show the free waiting allowance, get_waitTime minutes as
        // milliseconds (5 minutes gives 300000 ms); a zero or negative allowance leaves 0.
        if (!currentJob.is_IsExtraWaitingTimeStarted() && currentJob.get_extraWaiting() == 0) {
            if ((currentJob.get_waitTime() * 60) > 0)
                rem = (currentJob.get_waitTime() * 60) * 1000L;
        }
        // Extra waiting recorded but stopped: if the total waited is under the allowance, show the
        // allowance; otherwise show get_extraWaiting() seconds rather than the total.
        if (!currentJob.is_IsExtraWaitingTimeStarted() && currentJob.get_extraWaiting() > 0) {
            long seconds = currentJob.getTotalWaitingTimeInSec();
            int awaittime = currentJob.get_waitTime() * 60;
            if (seconds < awaittime) {
                seconds = currentJob.get_waitTime() * 60;
            } else {
                seconds = currentJob.get_extraWaiting();
            }
            rem = ((seconds) * 1000);
        }
        // Extra waiting running: show the total waited but never less than the allowance; with a
        // 5-minute allowance and 200 s waited it shows 300 s.
        if (currentJob.is_IsExtraWaitingTimeStarted()) {
            long seconds = currentJob.getTotalWaitingTimeInSec();
            int awaittime = (currentJob.get_waitTime() * 60);
            if (seconds < awaittime) {
                seconds = currentJob.get_waitTime() * 60;
            }
            rem = (seconds * 1000);
        }
        waitingTimeMillis = rem;
        // Formats as minutes:seconds with the seconds zero-padded and the minutes not padded; 125
        // s becomes "2:05" and 600 s becomes "10:00".
        int waitingTime = (int) (rem / 1000);
        int min = waitingTime / 60;
        int sec = waitingTime % 60;
        if (sec < 10) {
            tvTotalWaitingTime.setText(min + ":" + "0" + sec);
        } else
            tvTotalWaitingTime.setText(min + ":" + sec);
        // The total shows as "N/A" for payment types containing "Account" after trimming, unless
        // PDA settings allow showing account fares.
        if (PDASettings.is_ShowAccountFare() || !currentJob.get_paymentType().trim().contains("Account")) {
            tvTotalFare.setText(String.format("%.2f", currentJob.getFinalTotalFare()));
        } else {
            tvTotalFare.setText("N/A");
        }
        tvTotalMiles.setText(String.format("%.2f", currentJob.getTotalMiles()));
        tvTotalWaitingCost.setText(String.format("%.2f", currentJob.getTotalWaitingCost()));
        tvSurcharge.setText(String.format("%.2f", currentJob.get_Surcharge()));
        totalCost = currentJob.getFinalTotalFare();
        totalMiles = currentJob.getTotalMiles();
        totalWaitingCost = currentJob.getTotalWaitingCost();
        surcharge = currentJob.get_Surcharge();
        // The extra-charges row appears only for a positive amount.
        if (currentJob.get_extraCharges() > 0) {
            extraChargesLayout.setVisibility(View.VISIBLE);
            tvExtraCharges.setText(String.format("%.2f", currentJob.get_extraCharges()));
        } else
            extraChargesLayout.setVisibility(View.GONE);

        // For a credit card job not paid on the PDA that gained extra waiting or extra charges,
        // the fare is split into a paid and an unpaid row. The original total shows as paid, and
        // the additional waiting cost plus extra charges shows as unpaid; 20.00 with 3.50 waiting
        // cost and 2.00 extras shows 20.00 and 5.50.
        if (currentJob.get_paymentType().equals("Credit Card") && (currentJob.get_extraWaiting() > 0 || currentJob.get_extraCharges() > 0) && !currentJob.is_CCPayOnPDA()) {
            tvPaidFare.setText(String.format("%.2f", currentJob.get_totalFare()));
            tvUnpaidFare.setText(String.format("%.2f", (currentJob.getAdditionalWaitingCost() + currentJob.get_extraCharges())));
            paidFareLayout.setVisibility(View.VISIBLE);
            unpaidFareLayout.setVisibility(View.VISIBLE);
        } else {
            paidFareLayout.setVisibility(View.GONE);
            unpaidFareLayout.setVisibility(View.GONE);
        }

    }

    private void close() {
        finish();
    }

}
