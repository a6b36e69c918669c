/*
 * Shows the details of a job passed in through intent extras and lets the driver call the
 * customer. onCreate binds the views and copies each extra into a field and onto the screen;
 * flight details and comments move to their "N/A" views when the text contains N/A. The call
 * button dials a masked number from the "Credentials" preferences when one is stored, otherwise
 * the customer's own number. Without CALL_PHONE permission it asks first, and
 * onRequestPermissionsResult places the call once permission is granted.
 */
package co.velrezo.mobile.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.CMSApplication;
import co.velrezo.mobile.R;

public class JobDetailsActivity extends AppCompatActivity {

    private static final String TAG = "JobDetailsActivity";
    /**
     * Defaults that apply only when the activity starts without extras; with extras each one is
     * replaced by the extra's value.
     */
    private String txtCustomerName = "N/A", txtAccountName = "", txtVehicle = "N/A", txtContact = "N/A", txtFlightDetails = "N/A",
            numberOfSuitcase = "1", numberOfPassengers = "1", txtComments = "N/A", txtPayment = "";
    private TextView tvCustomerName, tvAccountName, tvSuitcase, tvPassengers, tvVehicle, tvFlightDetails, tvFlightDetailsNA, tvComments, tvCommentsNA,
            tvPayment, tvAccountJob, tvJobType, tvAgentFee, tvCustomerDetails;
    private Button tvContact;
    /**
     * Chooses between the account and customer headings and whether the account-name row is shown.
     */
    private boolean isAccountJob = false;
    /**
     * Request code that links onRequestPermissionsResult to the phone-permission prompt.
     */
    private static final int REQUEST_PHONE_CALL = 6;
    private String agentFee = "0";
    private String jobType = "N/A";
    private LinearLayout accountNameLayout;
    /**
     * Number dialled by both call paths; onCreate sets it before the click listener is attached.
     */
    private String landlineNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindows();
        setContentView(R.layout.job_details);
        Toolbar upperToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(upperToolbar);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gradent_actionbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_logo));
        accountNameLayout = findViewById(R.id.accountNameLayout);
        tvCustomerDetails = findViewById(R.id.tvCustomerDetails);
        tvCustomerName = findViewById(R.id.tvCustomerName);
        tvAccountName = findViewById(R.id.tvAccountName);
        tvVehicle = findViewById(R.id.tvVehicle);
        tvContact = findViewById(R.id.tvContact);
        tvFlightDetails = findViewById(R.id.tvFlightDetails);
        tvFlightDetailsNA = findViewById(R.id.tvFlightDetailsNA);
        tvSuitcase = findViewById(R.id.tvNumberOfSuitcase);
        tvPassengers = findViewById(R.id.tvNumberOfPassengers);
        tvComments = findViewById(R.id.tvComments);
        tvCommentsNA = findViewById(R.id.tvCommentsNA);
        tvPayment = findViewById(R.id.tvPayment);
        tvAccountJob = findViewById(R.id.tvIsAccountJob);
        tvJobType = findViewById(R.id.tvJobType);
        tvAgentFee = findViewById(R.id.tvAgentFee);
        TextView tvContactNumber = findViewById(R.id.tvContactNumber);
        LinearLayout contactLayout = findViewById(R.id.customerContactLayout);

        Bundle extras = getIntent().getExtras();
        String accountJobText = "";
        // Without extras the screen keeps its layout defaults and the call button gets no
        // listener.
        if (extras != null) {

            txtCustomerName = extras.getString("txtPassengerName");
            txtAccountName = extras.getString("txtAccountName");
            txtVehicle = extras.getString("txtVehicle");
            txtContact = extras.getString("txtContact");
            txtFlightDetails = extras.getString("txtFlightDetails");
            numberOfSuitcase = extras.getString("txtSuitcase");
            numberOfPassengers = extras.getString("txtNumberOfPassengers");
            txtComments = extras.getString("txtComments");
            txtPayment = extras.getString("txtPayment");
            isAccountJob = extras.getBoolean("isAccountJob");
            accountJobText = isAccountJob ? "Yes" : "No";
            // Account jobs retitle the section and show the account name; other jobs hide that
            // row.
            if (isAccountJob) {
                tvCustomerDetails.setText("Account Details");
                tvAccountName.setText(txtAccountName);
                accountNameLayout.setVisibility(View.VISIBLE);
            } else {
                tvCustomerDetails.setText("Customer Details");
                accountNameLayout.setVisibility(View.GONE);
            }
            jobType = extras.getString("jobType");
            agentFee = extras.getString("agentFee");
            tvCustomerName.setText(txtCustomerName);
            tvVehicle.setText(txtVehicle);
            ImageView tvIcContact = findViewById(R.id.imageView11);
            // A stored mask number takes priority; only when it is empty does the driver dial, and
            // see, the customer's own contact number.
            SharedPreferences credentials = getSharedPreferences("Credentials", MODE_PRIVATE);
            landlineNumber = credentials.getString("maskNumber", "");
            if (landlineNumber.equals("")) {
                landlineNumber = txtContact;
                contactLayout.setVisibility(View.VISIBLE);
                tvContactNumber.setText(txtContact);
            }
            tvContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The call goes out at once when permission is held; otherwise the request is
                    // made and the call waits for onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(JobDetailsActivity.this,
                            Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(JobDetailsActivity.this,
                                new String[]{Manifest.permission.CALL_PHONE},
                                REQUEST_PHONE_CALL);
                    } else {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel: " + landlineNumber));
                        startActivity(callIntent);
                    }
                }
            });

            // Any text containing N/A, not only the exact text, goes to the separate N/A view and
            // the normal view is hidden; comments follow the same rule.
            if (txtFlightDetails.contains("N/A")) {
                tvFlightDetailsNA.setText(txtFlightDetails);
                tvFlightDetailsNA.setVisibility(View.VISIBLE);
                tvFlightDetails.setVisibility(View.GONE);
            } else {
                tvFlightDetails.setText(txtFlightDetails);
                tvFlightDetails.setVisibility(View.VISIBLE);
                tvFlightDetailsNA.setVisibility(View.GONE);
            }
            tvSuitcase.setText(numberOfSuitcase);
            tvPassengers.setText(numberOfPassengers);
            if (txtComments.contains("N/A")) {
                tvCommentsNA.setText(txtComments);
                tvCommentsNA.setVisibility(View.VISIBLE);
                tvComments.setVisibility(View.GONE);
            } else {
                tvComments.setText(txtComments);
                tvComments.setVisibility(View.VISIBLE);
                tvCommentsNA.setVisibility(View.GONE);
            }
            tvPayment.setText(txtPayment);
            tvAccountJob.setText(accountJobText);
            tvAgentFee.setText(agentFee);
            // An empty job type is shown as N/A.
            if (jobType.isEmpty()) {
                tvJobType.setText("N/A");
            } else {
                tvJobType.setText(jobType);
            }
        }

    }

    /**
     * Lets the screen show over the lock screen, wake the display and stay on; the same flags are
     * both value and mask.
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
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PHONE_CALL:
                // Calls only when the first result is a grant; a denial, or an empty result array
                // as on an interrupted request, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel: " + landlineNumber));
                    startActivity(callIntent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        // Records this activity's class name with the application on pause; onDestroy removes it.
        CMSApplication.setCurrentAcitvityName(this.getClass().getName());
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy()");
        CMSApplication.removeCurrentAcitvityName(this.getClass().getName());
        super.onDestroy();
    }
}
