/*
 * Collects card-holder and card details over two form pages and submits a card payment for the
 * current job through a bound NetworkService. Fare, surcharge and total are worked out once from
 * the current job and the PDASettings charge rules, then shown and copied into the payment
 * request. Binding starts in onStart, and only when the service connects does CCState wire the
 * buttons and request any stored card details. Server replies come back through CCState.Callback,
 * which fills the form or records the charge result and raises a result dialog. Card number and
 * expiry can also come from a card.io scan, an NFC activity result or an NFC broadcast.
 */
package co.velrezo.mobile.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.cms_common.util.UIHelper;
import co.velrezo.cms_common.widget.DateSlider;
import co.velrezo.cms_common.widget.MonthYearDateSlider;
import co.velrezo.mobile.AbstractSocketCallback;
import co.velrezo.mobile.CMSApplication;
import co.velrezo.mobile.R;
import co.velrezo.mobile.SocketOperationMessage;
import co.velrezo.mobile.SocketOperations;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.CreditCardInfo;
import co.velrezo.mobile.data.Job;
import co.velrezo.mobile.data.JobStatus;
import co.velrezo.mobile.data.PDASettings;
import co.velrezo.mobile.services.NetworkService;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order matters here: onCreate builds ccState, onStart binds it, the connection wires
 * the UI, and onDestroy unbinds, closes and clears it.
 */
public class CreditCardActivity extends AppCompatActivity  {

    // ===========================================================
    // Constants
    // ===========================================================
    private static final String TAG = "CreditCardActivity";

    // ===========================================================
    // Fields
    // ===========================================================
    private CreditCardInfo creditCardInfo;
    /**
     * Service connection and socket callback in one object, registered for both the card-details
     * and the payment operations; it is null after onDestroy.
     */
    private CCState ccState;
    /**
     * True only between a successful bindService call and doUnbind, so unbinding is skipped when
     * the bind never succeeded.
     */
    boolean isBinded = false;

    /**
     * Title and message are filled by CCState.Callback before showAllertDialog, because the alert
     * dialog reads them when it is built.
     */
    private String title = "";
    private String message = "";

    private Job currentJob;

    /**
     * Set once by setFareAndSurcharge during initializeWidgets; the three values are shown on
     * screen and copied into the payment request.
     */
    private double fare = 0;
    private double surcharge = 0;
    private double totalFare = 0;

    private Button btnExpiry;
    private Calendar calendar;
    /**
     * True while the name and address page is showing; btnNext clears it and onBackPressed sets it
     * again.
     */
    private boolean isPage1 = true;


    private EditText txtFirstName;
    private EditText txtLastName;
    private EditText txtHouseNo;
    private EditText txtStreet;
    private EditText txtPostcode;
    private EditText txtCity;
    private AutoCompleteTextView txtCountry;
    private EditText txtCreditCardNumber;
    private EditText txtSecuirtyCode;
    private TextView tvSecuirtyCode;
    private TextView txtFare;
    private TextView txtSurcharge;
    private TextView txtTotalFare;
    /**
     * Country names from the country_array resource, offered as suggestions in txtCountry.
     */
    String [] countries;
    ArrayAdapter<String> adapter;

    private FloatingActionButton  fabNfc, fabScan;
    /**
     * Expiry month is 0-based like Calendar.MONTH (January is 0) and is turned 1-based only for
     * display and for the request; being static, both values are shared by every instance in the
     * process.
     */
    private static int mMonth;
    private static int mYear;
    /**
     * The main container holds two pages, with exactly one visible at a time and the main layout
     * invalidated after each switch.
     */
    LinearLayout  CreditCardMain ,CreditCard1Layout, CreditCard2Layout;
    private Button btnNext, btnCCContinue;

    // ===========================================================
    // Constructors
    // ===========================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set before the content view so the form can appear over the lock screen
        // with the screen on.
        setWindows();
        setContentView(R.layout.credit_card);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gradent_actionbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false); // disable the default title element
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_logo)); // set the logo as icon
        // The callback is created with GetCCDetailsToShow and then also registered for
        // CreditCardPayment, so one connection receives replies for both requests.
        if (ccState == null) {
            ccState = new CCState(SocketOperations.GetCCDetailsToShow, this);
            ccState.addSocketOperation(SocketOperations.CreditCardPayment);
        }
        initializeWidgets();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receives card data pushed by the NFC reader while the activity is resumed;
        // RECEIVER_NOT_EXPORTED limits delivery to this app.
        ContextCompat.registerReceiver(this, NfcCardBroadCastReceiver,
                new IntentFilter("com.cms.mobile.nfc.broadcast"), ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    // ===========================================================
    // Methods
    // ===========================================================

    private void setWindows() {
        // Keeps the screen on, turns it on, dismisses the keyguard and shows over the lock screen;
        // the same bits are passed as both value and mask so only these flags change.
        getWindow()
                .setFlags(
                        LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_TURN_SCREEN_ON
                                | LayoutParams.FLAG_DISMISS_KEYGUARD | LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                        LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_TURN_SCREEN_ON
                                | LayoutParams.FLAG_DISMISS_KEYGUARD | LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /**
     * Looks up every view, fills the fare labels and the current expiry, and shows the first page.
     * Button listeners are not attached here; that waits for the service connection in
     * registeredUIEventHandlers.
     */
    @SuppressLint("RestrictedApi")
    private void initializeWidgets() {

        // Job Details
        currentJob = ClientData.getCurrentJob();
        // currentJob must be loaded before this call, since the fare rules read it and may write
        // surcharge values back into it.
        setFareAndSurcharge();

        // Initialize Credit fields
        txtFirstName = (EditText) findViewById(R.id.txtFirstName);
        txtLastName = (EditText) findViewById(R.id.txtLastName);
        txtHouseNo = (EditText) findViewById(R.id.txtHouseNo);
        txtStreet = (EditText) findViewById(R.id.txtStreet);
        txtPostcode = (EditText) findViewById(R.id.txtPostcode);
        txtCity = (EditText) findViewById(R.id.txtCity);
        txtCountry = (AutoCompleteTextView)findViewById(R.id.txtCountry);

        // The adapter only suggests names; txtCountry still accepts free text, and that text is
        // sent as entered.
        countries=getResources().getStringArray(R.array.country_array);
        adapter = new ArrayAdapter<>(this,R.layout.countries_dropdown, countries);
        txtCountry.setAdapter(adapter);

        txtCreditCardNumber = (EditText) findViewById(R.id.txtCreditCardNumber);

        txtSecuirtyCode = (EditText) findViewById(R.id.txtSecuirtyCode);
        tvSecuirtyCode = (TextView) findViewById(R.id.tvSecurityCode);

        // The label for the security code depends on the configured payment service; for any other
        // service type the layout's own text stays.
        if (PDASettings.get_PaymentServiceType().equalsIgnoreCase("cardsave")) {
            this.tvSecuirtyCode.setText(getText(R.string.CV2));
        }
        if (PDASettings.get_PaymentServiceType().equalsIgnoreCase("paypal")) {
            this.tvSecuirtyCode.setText(getText(R.string.Security_Code));
        }

        txtFare = (TextView) findViewById(R.id.txtFare);
        // Shows totalFare minus surcharge, which equals fare in every branch of
        // setFareAndSurcharge because each branch sets totalFare to fare plus surcharge.
        txtFare.setText(String.format("%.2f", totalFare - surcharge));

        txtSurcharge = (TextView) findViewById(R.id.txtSurcharge);
        txtSurcharge.setText(String.format("%.2f", surcharge));

        txtTotalFare = (TextView) findViewById(R.id.TotalFare);
        // Rounded to two places before formatting so that the shown total matches the sum of the
        // two lines above it.
        txtTotalFare.setText(String.format("%.2f", ClientData.round(totalFare, 2)));

        // Initialize Credit Card Button
        btnNext = (Button) findViewById(R.id.btnCCNext);
        btnExpiry= (Button) findViewById(R.id.btnExpiry);
        btnCCContinue = (Button) findViewById(R.id.btnCCContinue);

        fabNfc = (FloatingActionButton) findViewById(R.id.img_nfc);
        fabScan = (FloatingActionButton) findViewById(R.id.img_scan);


        // Set Card Expirey Month/ Year Text
        calendar = Calendar.getInstance();
        // Default expiry is the current month and year until a date, a scan or an NFC read
        // replaces it.
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);

        // updateDisplay writes into btnExpiry, so the button has to be looked up before this call.
        updateDisplay();
        CreditCard1Layout = (LinearLayout) findViewById(R.id.creditCard1Layout);
        CreditCard2Layout = (LinearLayout) findViewById(R.id.creditCard2Layout);
        CreditCardMain = (LinearLayout)findViewById(R.id.creditCardMain);

        // Start on page one with the name field focused; page two holds the card number, security
        // code and expiry.
        CreditCard1Layout.setVisibility(View.VISIBLE);
        CreditCard2Layout.setVisibility(View.GONE);
        txtFirstName.requestFocus();
        CreditCardMain.invalidate();

        // The NFC button is shown only when the device has an adapter and it is enabled; when the
        // adapter is null it is hidden.
        NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            fabNfc.setVisibility(View.VISIBLE);

        } else if (adapter == null || adapter.isEnabled() ) {
            fabNfc.setVisibility(View.GONE);
        }


    }

    /**
     * Static nested callback that reaches the activity only through its activity field, so attach
     * can point it at a new instance.
     */
    static class CCState extends AbstractSocketCallback {
        CreditCardActivity activity = null;

        public CCState(SocketOperations operation,
                       CreditCardActivity activity) {
            super(operation, activity, true);
            this.activity = activity;
        }

        /**
         * Replaces the activity that later callbacks act on.
         */
        void attach(CreditCardActivity activity) {
            this.activity = activity;
        }

        /**
         * UI handlers are attached only after the binder is ready, because both the button actions
         * and the details request call ccState.getServiceBinder().
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            super.onServiceConnected(name, service);
            activity.registeredUIEventHandlers();

        }

        /**
         * Routes each socket reply by operation: card details go to ShowCCDetails, and payment
         * results set the job's charged flag plus the dialog text before showing the alert.
         */
        @Override
        public void Callback(SocketOperationMessage operation,
                             SocketOperations socketOperation) {
            JSONObject jsonObjectParameters = operation.getJsonObject();
            switch (socketOperation) {
                case GetCCDetailsToShow:
                    activity.ShowCCDetails(jsonObjectParameters);
                    break;
                case CreditCardPayment:
                    try {
                    // The payment reply is read under the key "Success" with a capital S, and on
                    // failure its "Error" string becomes the dialog message; a missing key throws
                    // JSONException, which is only logged, so no dialog appears.
                    if (jsonObjectParameters.getBoolean("Success")) {

                        activity.currentJob.setCreditCardCharged(true);
                        activity.message = (String) activity.getText(R.string.The_credit_card_is_charged_successfully_);
                        activity.title = (String) activity.getText(R.string.Success);
                    } else {
                        activity.currentJob.setCreditCardCharged(false);
                        activity.title = (String) activity.getText(R.string.error);
                        activity.message = jsonObjectParameters.getString("Error");
                    }
                    // Called after title and message are set, because the alert dialog takes them
                    // when it is created.
                    activity.showAllertDialog();
                } catch (JSONException error){
                    Log.e(TAG, "JSON Error : " + error.getMessage());
                }
                    break;
                default:
                    Log.d(TAG, "Not implemented Socket Operation : " + socketOperation);
            }
        }
    }

    /**
     * Asks the service for stored card details of the current job on a worker thread, with a
     * loading dialog shown first. If the request is not sent the dialog is closed here; otherwise
     * ShowCCDetails closes it when the reply arrives.
     */
    public void getCreditCardDetailsToShow() {

        try {
            // Runs on the UI thread before the worker starts, so the loading dialog is up before
            // any reply can dismiss it.
            showDialog(LOADING_CARD_DETAILS);
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // A false return means the request did not go out, so no reply will
                            // come to dismiss the loading dialog.
                            if (!ccState.getServiceBinder().GetCCDetailsToShow(currentJob.get_Id())) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // dismissDialog throws IllegalArgumentException for a
                                            // dialog that was never shown; that case is ignored.
                                            dismissDialog(LOADING_CARD_DETAILS);
                                        } catch (IllegalArgumentException exec) {

                                        }
                                    }
                                });


                            }
                        }
                    },"getCreditCardDetailsToShow")
            .start();

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Runs on the UI thread because the socket callback may arrive on another thread. It fills the
     * form from the reply, and the finally block closes the loading dialog whether the reply
     * succeeded, failed or could not be parsed.
     */
    private void ShowCCDetails(final JSONObject jsonObjectParameters) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    // This reply is checked under the lowercase key "success"; JSON keys are
                    // case-sensitive, so this differs from the payment reply's "Success".
                    if (jsonObjectParameters.getBoolean("success")) {

                        // Each field is filled only when its key is present, and otherwise cleared
                        // to an empty string, so an absent key never throws.
                        txtFirstName.setText(jsonObjectParameters.has("CCFN") && jsonObjectParameters.getString("CCFN") != null ?  jsonObjectParameters.getString("CCFN") : "");
                        txtLastName.setText(jsonObjectParameters.has("CCLN") && jsonObjectParameters.getString("CCLN") != null ?  jsonObjectParameters.getString("CCLN") : "");
                        txtHouseNo.setText(jsonObjectParameters.has("CCHNo") && jsonObjectParameters.getString("CCHNo") != null ?  jsonObjectParameters.getString("CCHNo") : "");
                        txtStreet.setText(jsonObjectParameters.has("CCSTR") && jsonObjectParameters.getString("CCSTR") != null ?  jsonObjectParameters.getString("CCSTR") : "");
                        txtPostcode.setText(jsonObjectParameters.has("CCPC") && jsonObjectParameters.getString("CCPC") != null ?  jsonObjectParameters.getString("CCPC") : "");
                        txtCity.setText(jsonObjectParameters.has("CCCIT") && jsonObjectParameters.getString("CCCIT") != null ?  jsonObjectParameters.getString("CCCIT") : "");

                        // A present but empty country falls back to the Default_Country string;
                        // when the key is absent the field is left unchanged.
                        if(jsonObjectParameters.has("CCCNT")) {
                            String country = jsonObjectParameters.getString("CCCNT");
                            if (country != null && !country.isEmpty()) {
                                txtCountry.setText(jsonObjectParameters.getString("CCCNT"));
                            } else {
                                txtCountry.setText(getText(R.string.Default_Country));
                            }
                        }

                        String ccNumber = "";
                       // Same present-or-empty rule as the name fields; the number is shown as
                       // received.
                       ccNumber = jsonObjectParameters.has("CCNo") && jsonObjectParameters.getString("CCNo") != null ? jsonObjectParameters.getString("CCNo") : ccNumber;
                        txtCreditCardNumber.setText(ccNumber);

                    }

                } catch (JSONException error){
                    Log.e(TAG, error.toString());
                } finally {
                    // Nested try so that an already closed or never shown loading dialog does not
                    // throw out of the finally block.
                    try {
                    dismissDialog(LOADING_CARD_DETAILS);
                    } catch (IllegalArgumentException e) {

                    }
                }
            }
        });
    }


    /**
     * Page one needs a first and last name that are not blank after trimming; the first missing
     * one is reported in a toast and stops the check.
     */
    private boolean validateCCPage1Info() {
        if (txtFirstName.getText() == null
                || txtFirstName.getText().toString().trim().length() < 1) {
            Toast.makeText(this, getText(R.string.First_Name_Missing), Toast.LENGTH_SHORT).show();
            return false;
        }  else if (txtLastName.getText() == null
                || txtLastName.getText().toString().trim().length() < 1) {
            Toast.makeText(this, getText(R.string.Last_Name_Missing), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Page two needs a card number and a security code that are not blank after trimming; the
     * expiry is not checked because it always has a value.
     */
    private boolean validateCCPage2Info() {
        if (txtCreditCardNumber.getText() == null
                || txtCreditCardNumber.getText().toString().trim().length() < 1) {
            Toast.makeText(this, getText(R.string.Credit_Card_Number_Missing), Toast.LENGTH_SHORT).show();
            return false;
        }
        else if (txtSecuirtyCode.getText() == null
                || txtSecuirtyCode.getText().toString().trim().length() < 1) {
            Toast.makeText(this, getText(R.string.Code_Missing), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Works out fare, surcharge and totalFare from the job's payment type, its extras and whether
     * it was already paid on the PDA. A false is_CreditCardChargeType means the rate is a fraction
     * of the fare; in the last two branches a true value uses the rate itself as a flat amount.
     * Some branches write the surcharge back into the job.
     */
    private void setFareAndSurcharge() {
        if (currentJob.get_paymentType().equals("Credit Card")) { // Mobile Credit Card Payment

            // Card job not paid on the PDA but with extras: only the extras are charged. Example:
            // waiting 3.00 plus extras 2.00 gives fare 5.00; with rate 0.05 the surcharge is 0.25
            // and the total 5.25. When is_CreditCardChargeType is true the surcharge stays 0.
            if (!currentJob.is_CCPayOnPDA() && (currentJob.getAdditionalWaitingCost()>0 || currentJob.get_extraCharges()>0)){
                // Calculate all extras from mobile
                fare = ClientData.round(currentJob.getAdditionalWaitingCost()+currentJob.get_extraCharges(),2);
                // When the flag is true the surcharge keeps its field value, which is 0 on the
                // first call.
                if(!PDASettings.is_CreditCardChargeType()){
                    surcharge =ClientData.round(fare * PDASettings.get_CreditCardChargeRate(),2);
                }
                totalFare = fare + surcharge;
                currentJob.setMobileCreditCardSurcharge(surcharge);
                currentJob.setMobileTotalFare(totalFare);

            }else if (currentJob.is_CCPayOnPDA()) { // After PayOnPDA you can have mobile extras

                // Paid on the PDA with extras added later: the fare is the final total minus the
                // PDA surcharge, and only the new extras attract a new surcharge.
                if( currentJob.getAdditionalWaitingCost() > 0 || currentJob.get_extraCharges()>0){
                    // Calculate new extras from mobile
                    fare = ClientData.round(currentJob.getFinalTotalFare() - currentJob.get_Surcharge(),2);
                    if(!PDASettings.is_CreditCardChargeType()){
                           // Example: extras 4.00 at rate 0.05 gives a mobile surcharge of 0.20,
                           // which is stored on the job and then added to the earlier PDA
                           // surcharge.
                           surcharge = ClientData.round((currentJob.getAdditionalWaitingCost() + currentJob.get_extraCharges()) * PDASettings.get_CreditCardChargeRate(), 2);
                        currentJob.set_MobileCCSurcharge(surcharge);
                           // The surcharge shown and charged is the PDA surcharge plus the new
                           // mobile surcharge read back from the job.
                           surcharge = currentJob.get_Surcharge() + currentJob.get_MobileCCSurcharge();
                    }
                }
                else if(currentJob.getAdditionalWaitingCost()==0 && currentJob.get_extraCharges()==0) {
                    // Paid on the PDA with no extras: the surcharge is worked out again from the
                    // job's total minus its existing surcharge and then replaces that surcharge on
                    // the job.
                    fare = ClientData.round(currentJob.get_totalFare() - currentJob.get_Surcharge(), 2);
                    if(!PDASettings.is_CreditCardChargeType()){
                        surcharge = ClientData.round(fare * PDASettings.get_CreditCardChargeRate(),2);
                        currentJob.set_Surcharge(surcharge);

                    }
                }
                // With is_CreditCardChargeType true in this branch, the surcharge stays at its
                // field value, 0 on the first call.
                totalFare = fare + surcharge;
            } else {
                // Final fare and charge
                fare = ClientData.round( currentJob.getFinalTotalFare(),2);
                // Card job with no extras and not paid on the PDA. Example: final fare 20.00 at
                // rate 0.05 gives 1.00; with the flag true and rate 1.50 the surcharge is a flat
                // 1.50.
                if(!PDASettings.is_CreditCardChargeType()){
                    surcharge = ClientData.round(fare * PDASettings.get_CreditCardChargeRate(), 2);
                }else{
                    surcharge =ClientData.round(PDASettings.get_CreditCardChargeRate(),2);

                }

                // The surcharge is stored on the job so later steps see the same amount that is
                // charged here.
                currentJob.set_Surcharge(surcharge);
                totalFare = fare + surcharge;
            }
        } else {
            // Any other payment type uses the same final-fare rule, percentage or flat by the
            // flag, and also stores the surcharge on the job.
            fare = ClientData.round(currentJob.getFinalTotalFare(),2);
            if(!PDASettings.is_CreditCardChargeType()){
                surcharge =ClientData.round(fare * PDASettings.get_CreditCardChargeRate(),2);
            }else{
                surcharge =ClientData.round(PDASettings.get_CreditCardChargeRate(),2);
            }
            currentJob.set_Surcharge(surcharge);
            totalFare = fare + surcharge;
        }
    }

    /**
     * Takes a fresh snapshot of the form and the amounts for the payment request; it is called
     * only after page two is valid.
     */
    private void setCreditCardInfo() {
        creditCardInfo = new CreditCardInfo();
        creditCardInfo.JobId = currentJob.get_Id();
        creditCardInfo.FirstName = txtFirstName.getText().toString();
        creditCardInfo.LastName = txtLastName.getText().toString();
        creditCardInfo.HouseNo = txtHouseNo.getText().toString();
        creditCardInfo.Street = txtStreet.getText().toString();
        creditCardInfo.Postcode = txtPostcode.getText().toString();
        creditCardInfo.City = txtCity.getText().toString();
        creditCardInfo.Country = txtCountry.getText().toString();
        creditCardInfo.CreditCardNumber = txtCreditCardNumber.getText().toString();
        creditCardInfo.SecuirtyCode = txtSecuirtyCode.getText().toString();
        // mMonth is 0-based, so March (2) is sent as 3.
        creditCardInfo.Month = mMonth+1 ; // +1 for offset
        creditCardInfo.Year = mYear;
        creditCardInfo.Fare = fare;
        creditCardInfo.Surcharge = surcharge;
        creditCardInfo.TotalFare = totalFare;
    }

    //************** Dialog *******************
    private final int PROGRESS_DIALOG_ID = 0; // creditCardPayment
    /**
     * Dialog ids for showDialog; each id maps to one case in onCreateDialog.
     */
    private final int DATE_DIALOG_ID = 1; // for the expiry date slider
    private final int ALERT_DIALOG_ID = 2;
    /**
     * Request code for a signature screen; only onActivityResult reads it in this class.
     */
    private final int SIGNATURE_ACTIVITY = 3;
    private final int LOADING_CARD_DETAILS = 4;

    /**
     * Request codes for the card.io scan and the NFC reader, matched in onActivityResult.
     */
    private final int SCAN_REQUEST_CODE=5;
    private final int NFC_SCAN_REQUEST_CODE=6;


    /**
     * Managed dialogs are built on the first showDialog call for an id and then reused. For this
     * reason title and message have to be set before the first alert is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        switch (id) {
            case PROGRESS_DIALOG_ID:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getText(R.string.Processing_Credit_Card_Information));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                return progressDialog;
            // The OK button finishes the activity in every case, but adds a "done" result only
            // when the job is marked as charged.
            case ALERT_DIALOG_ID:
                return new AlertDialog.Builder(CreditCardActivity.this)
                        .setIcon(R.drawable.ic_dialog_info).setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                                // Set by CCState.Callback from the payment reply just before the
                                // alert is shown.
                                if(currentJob.isCreditCardCharged()){
                                    // Bundle object
                                    Bundle bundle = new Bundle();
                                    bundle.putString("status", "done");
                                    // Intent object
                                    Intent intent = new Intent();
                                    // Add bundle object to intent object
                                    intent.putExtras(bundle);

                                    // The result code is the clicked button's value, passed
                                    // through as the activity result.
                                    setResult(which, intent);
                                }
                                finish();
                            }
                        })
                        .create();
            case DATE_DIALOG_ID:
                // The slider starts at the calendar taken when the form opened, and
                // mMonthYearSetListener receives the choice.
                return new MonthYearDateSlider(this, mMonthYearSetListener, calendar);
            case LOADING_CARD_DETAILS:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getText(R.string.loading_creditcard_details));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                return progressDialog;
        }
        return null;
    }

    /**
     * Handles three returns: a signature screen passes "done" back to the caller, while the
     * card.io scan and the NFC reader fill the card fields.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        switch (requestCode) {
            // Reads extras only after RESULT_OK, and passes the "done" status to this activity's
            // caller before closing.
            case SIGNATURE_ACTIVITY: {
                // Make sure the request was successful
                if (resultCode == RESULT_OK && data.getExtras().getString("status").equalsIgnoreCase("done")) {

                    // Bundle object
                    Bundle bundle = new Bundle();
                    bundle.putString("status", "done");
                    // Intent object
                    Intent intent = new Intent();
                    // Add bundle object to intent object
                    intent.putExtras(bundle);
                    // return response back to entry activity
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            }
            case SCAN_REQUEST_CODE:
                // No data or no scan result is treated as a cancelled scan.
                if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                    CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                    String cardNumber = scanResult.getFormattedCardNumber();

                    // The number and expiry are applied only when card.io reports a valid expiry,
                    // so a scan with a bad expiry changes nothing but the security code.
                    if (scanResult.isExpiryValid()) {
                        int month = scanResult.expiryMonth;
                        int year = scanResult.expiryYear;

                        txtCreditCardNumber.setText(cardNumber);
                        btnExpiry.setText(month + "-" + year );
                        // Converted to the 0-based month that updateDisplay and setCreditCardInfo
                        // expect; a scanned 7 becomes 6.
                        mMonth = month - 1; // card.io months are 1 based
                        mYear = year;

                    }

                    // The security code is filled only when the scan returned one.
                    if (scanResult.cvv != null) {
                        txtSecuirtyCode.setText(scanResult.cvv);
                    }

                } else {
                    Toast.makeText(this,"Scan was canceled.",Toast.LENGTH_SHORT).show();
                }
                break;
            case NFC_SCAN_REQUEST_CODE:

                // The month and year extras have to be numeric strings, because Integer.parseInt
                // throws on null or any other text.
                if (data != null) {
                    String cardNumber = data.getStringExtra("CARD_NUMBER");
                    String month = data.getStringExtra("CARD_EXPIRY_MONTH");
                    String year = data.getStringExtra("CARD_EXPIRY_YEAR");
                    txtCreditCardNumber.setText(cardNumber);
                    btnExpiry.setText(month + "-" + year);
                    // The NFC month is 1-based and is stored 0-based, so "09" becomes 8.
                    mMonth = Integer.parseInt(month) - 1; // NFC months are 1 based
                    mYear = Integer.parseInt(year);
                }

        }
    }

    public void showToast(String message) {

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Marks the current job completed through the service on a worker thread; only when the call
     * returns true is the job finished in ClientData and the activity closed.
     */
    public void jobCompleted() {
        try {
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {

                            // The final argument to UpdateJobStatus is passed as false.
                            if (ccState.getServiceBinder().UpdateJobStatus(JobStatus.Completed,
                                    currentJob.get_Id(), false)) {
                                ClientData.finishCurrentJob();
                                finish();
                            }
                        }
                    },"jobCompleted")
            .start();

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
    /**
     * Sends creditCardInfo on a worker thread; setCreditCardInfo must run first. The progress
     * dialog stays open after a successful send until the reply reaches showAllertDialog.
     */
    public void creditCardPayment() {

            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                                // The progress dialog is posted to the UI thread because this code
                                // runs on the worker thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog(PROGRESS_DIALOG_ID);
                                    }
                                });
                                boolean paymentSent = false;
                                try {
                                    // A thrown exception leaves paymentSent false, so it is
                                    // reported the same way as a request that was not sent.
                                    paymentSent = ccState.getServiceBinder().CreditCardPayment(creditCardInfo);
                                } catch (Exception er) {
                                    Log.e(TAG, er.getMessage());

                                } finally {
                                    // Report failure unless the payment request was sent
                                    if (!paymentSent) {
                                        // Closes the progress dialog and shows a connection toast,
                                        // since no reply will arrive.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    dismissDialog(PROGRESS_DIALOG_ID);
                                                } catch (IllegalArgumentException exec) {

                                                }
                                                UIHelper.showToast(CreditCardActivity.this, getString(R.string.Unable_to_connect_server), Toast.LENGTH_LONG);
                                            }
                                        });
                                    }
                                }
                        }
                    }, "creditCardPayment")
            .start();
    }

    /**
     * Called from the socket callback; it swaps the progress dialog for the result alert on the UI
     * thread.
     */
    public void showAllertDialog() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        // IllegalArgumentException means the progress dialog was not showing; the
                        // alert is shown anyway.
                        dismissDialog(PROGRESS_DIALOG_ID);
                    } catch (IllegalArgumentException exec) {

                    }
                    showDialog(ALERT_DIALOG_ID);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }
        });

    }

    // ------------------------------

    private void updateDisplay() {

        // Pads months below 10 with a leading zero: mMonth 2 shows "03", and mMonth 10 shows "11".
        int fullMonth = mMonth + 1;

        String monthStringValue;
        if (fullMonth <= 9) {
            monthStringValue = "0" + String.valueOf(mMonth + 1);
        } else {
            monthStringValue = String.valueOf(mMonth + 1);
        }

        btnExpiry.setText(new StringBuilder()
                // Month is 0 based so add 1
                .append(monthStringValue).append("-").append(mYear));

    }

    /**
     * Uses reflection to find the date picker inside the dialog and then its day picker, and hides
     * that view so only month and year remain.
     */
    private void hideDayPicker(DatePickerDialog datePickerDialog) {

        for (Field f : datePickerDialog.getClass().getDeclaredFields()) {

            if (f.getName().equals("mDatePicker")) {
                f.setAccessible(true);

                DatePicker datePicker = null;
                try {
                    datePicker = (DatePicker) f.get(datePickerDialog);
                } catch (IllegalArgumentException error) {
                    Log.e(TAG, error.getMessage());
                } catch (IllegalAccessException error) {
                    Log.e(TAG, error.getMessage());
                }

                // The fields are read from the picker field's declared type, so this depends on
                // the framework's private field names.
                Field datePickerFields[] = f.getType().getDeclaredFields();

                for (Field datePickerField : datePickerFields) {

                    if ("mDayPicker".equals(datePickerField.getName())) {
                        datePickerField.setAccessible(true);
                        Object dayPicker = new Object();
                        try {
                            dayPicker = datePickerField.get(datePicker);
                        } catch (IllegalArgumentException error) {
                            Log.e(TAG, error.getMessage());
                        } catch (IllegalAccessException error) {
                            Log.e(TAG, error.getMessage());
                        }
                        ((View) dayPicker).setVisibility(View.GONE);

                    }
                }
            }

        }
    }

    /**
     * Stores the chosen expiry from the month and year slider, both for display and in the 0-based
     * fields.
     */
    private DateSlider.OnDateSetListener mMonthYearSetListener = new DateSlider.OnDateSetListener() {

        @Override
        public void onDateSet(DateSlider view, final Calendar selectedDate) {

            CreditCardActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnExpiry.setText(String.format("%tm-%tY", selectedDate, selectedDate));
                    // %tm gives a two-digit month from 01 to 12, so "04" becomes 3.
                    mMonth = Integer.parseInt(String.format("%tm", selectedDate)) - 1; // - 1 for offset
                    mYear = Integer.parseInt(String.format("%tY", selectedDate));
                }
            });

        }
    };


    /**
     * On page one Back closes the activity; on page two it returns to page one and shows the
     * keyboard.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed Called");
        if (isPage1){
            this.finish();
        }
        // Checked after the first block because the first block does not change isPage1, so at
        // most one of the two runs.
        if(!isPage1){

            isPage1 = !isPage1;
            CreditCard1Layout.setVisibility(View.VISIBLE);
            CreditCard2Layout.setVisibility(View.GONE);
            txtFirstName.requestFocus();
            showSoftKeyboard();
        }
        CreditCardMain.invalidate();

    }

    /**
     * SHOW_FORCED keeps the keyboard open when focus moves to the newly shown page.
     */
    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(
                CreditCardMain.getApplicationWindowToken(),
                InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Called from CCState.onServiceConnected once the binder exists; it fetches any stored card
     * details and attaches the handlers for both pages, the expiry, the scan and the NFC buttons.
     */
    protected void registeredUIEventHandlers() {
        getCreditCardDetailsToShow();

        //************** CREDIT CARD PAYMENT ***********
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Moves to page two only when both names are present, and moves focus to the card
                // number field.
                if (validateCCPage1Info()) {
                    isPage1 = !isPage1;
                    CreditCard1Layout.setVisibility(View.GONE);
                    CreditCard2Layout.setVisibility(View.VISIBLE);
                    txtCreditCardNumber.requestFocus();
                    CreditCardMain.invalidate();
                    showSoftKeyboard();
                }

            }
        });
        btnExpiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DATE_DIALOG_ID);

            }
        });
        btnCCContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The snapshot is built right before sending so that it holds the latest field
                // values.
                if (validateCCPage2Info()) {
                    setCreditCardInfo();
                    creditCardPayment();
                }

            }


        });

        fabScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks card.io for the expiry and security code but not a postal code.
                Intent scanIntent = new Intent(CreditCardActivity.this, CardIOActivity.class);
                // customize these values to suit your needs.
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
                // SCAN_REQUEST_CODE is only used within this activity.
                startActivityForResult(scanIntent, SCAN_REQUEST_CODE);
            }
        });

        fabNfc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The reader's result comes back through onActivityResult under
                // NFC_SCAN_REQUEST_CODE.
                Intent nfcIntent = new Intent(CreditCardActivity.this, NfcActivity.class);
                startActivityForResult(nfcIntent, NFC_SCAN_REQUEST_CODE);
            }
        });
    }

    /**
     * Binds to NetworkService with ccState as the connection; the result is logged and kept in
     * isBinded.
     */
    void doBind(ServiceConnection connection) {
        isBinded = this.bindService(new Intent(getApplicationContext(),
                NetworkService.class), connection , BIND_AUTO_CREATE);
        Log.v(TAG, "Service bind result = " + isBinded);
    }

    /**
     * Unregisters the socket callback before unbinding so that no reply reaches the activity
     * afterwards.
     */
    void doUnbind(ServiceConnection connection) {
        if (isBinded) {

            ccState.unregisterCallback();
            this.unbindService(connection);
            isBinded = false;
            Log.v(TAG, "Service unbind result = " + isBinded);
        }
    }

    /**
     * Binding here starts the chain that ends in registeredUIEventHandlers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");
        doBind(ccState);
    }

    @Override
    protected void onPause() {
        // Records this activity's class name in CMSApplication before pausing.
        CMSApplication.setCurrentAcitvityName(getClass().getName()) ;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(TAG, "onStop()");
    }

    /**
     * Unbinds, closes and clears ccState, removes the recorded activity name, and then unregisters
     * the NFC receiver that onResume registered.
     */
    @Override
    protected void onDestroy() {
        doUnbind(ccState);
        ccState.close();
        ccState = null;
        CMSApplication.removeCurrentAcitvityName(getClass().getName()) ;
        super.onDestroy();
        // Unregister NFC receiver
        unregisterReceiver(NfcCardBroadCastReceiver);
    }

    /**
     * Fills the card number and expiry from an NFC broadcast; the month and year extras have to be
     * numeric, and the month is stored 0-based.
     */
    private BroadcastReceiver NfcCardBroadCastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String cardNumber =  intent.getStringExtra("CARD_NUMBER");
            String month =  intent.getStringExtra("CARD_EXPIRY_MONTH");
            String year =  intent.getStringExtra("CARD_EXPIRY_YEAR");
            txtCreditCardNumber.setText(cardNumber);
            btnExpiry.setText(month + "-" + year);
            // A broadcast month of "12" is stored as 11, matching mMonth's 0-based form.
            mMonth = Integer.parseInt(month) - 1; // NFC months are 1 based
            mYear = Integer.parseInt(year);
        }
    };

}
