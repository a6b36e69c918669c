/*
 * Lets the driver enter a new fare for the current ClientData job, with the window shown over the
 * lock screen and the screen turned on. On valid input the button is disabled, the rounded fare is
 * stored on the job with set_updatedFare, and the screen closes.
 */
package co.velrezo.mobile.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.CMSApplication;
import co.velrezo.mobile.R;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.Job;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class PriceUpdateActivity extends AppCompatActivity {
    private static final String TAG = "PriceUpdateActivity";
    private Button btnUpdateFare;
    private EditText txtUpdatedFare;
    private Job currentJob;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setWindows();
        setContentView(R.layout.price_update_activity);
        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gradent_actionbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_logo));
        // Without a job there is no fare to update, so a toast is shown and the screen closes.
        if (ClientData.getCurrentJobsCount() > 0)
            currentJob = ClientData.getCurrentJob();
        else {
            Toast.makeText(this, "Missing Job!", Toast.LENGTH_SHORT).show();
            finish();
        }
        txtUpdatedFare = findViewById(R.id.txtUpdatedFare);
        btnUpdateFare = findViewById(R.id.btnUpdateFare);
        this.registeredUIEventHandlers();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void setWindows() {
        // The same four flags are passed as both value and mask, so only these bits are set and
        // all other window flags are kept.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    protected void registeredUIEventHandlers() {
        btnUpdateFare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fare is read after validateUpdatedFare, which rewrites the field with the
                // rounded value, so an entry of 9.999 is stored on the job as 10.0. Disabling the
                // button blocks a second tap from applying the fare again before finish takes
                // effect.
                if (validateUpdatedFare()) {
                    btnUpdateFare.setEnabled(false);
                    currentJob.set_updatedFare(Double.parseDouble(txtUpdatedFare.getText().toString()));
                    Log.i(TAG, "btnUpdateFare. new fare is: " + txtUpdatedFare.getText().toString());
                    finish();
                }
            }
        });
    }

    /**
     * Checks run in this order: empty, a number at all (a lone point is not), below the job's
     * total fare, more than 4 digits, then rounding to two decimals and a positive check.
     */
    private boolean validateUpdatedFare() {
        if (txtUpdatedFare.getText() == null || txtUpdatedFare.getText().toString().trim().length() < 1) {
            Toast.makeText(this, getString(R.string.Fare_Missing), Toast.LENGTH_SHORT).show();
            return false;
        }
        try {
            Double.parseDouble(txtUpdatedFare.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Invalid Fare Provided", Toast.LENGTH_SHORT).show();
            return false;
        }
        if(Double.parseDouble(txtUpdatedFare.getText().toString()) < currentJob.get_totalFare() ) {
            Toast.makeText(this, getString(R.string.Amount_can_not_be_less), Toast.LENGTH_SHORT).show();
            return false;
        }
        // Only the point is removed, so digits on both sides count: 12.50 gives 1250 and passes,
        // while 100.50 gives 10050 and fails.
        if(txtUpdatedFare.getText().toString().replace(".", "").length() > 4){
            Toast.makeText(this, getString(R.string.Please_limit_updated_fare), Toast.LENGTH_SHORT).show();
            return false;
        }

        final double newupdatedfare = Double.parseDouble(txtUpdatedFare.getText().toString());

        // formating double, with a point whatever the device's locale, as Double.valueOf reads it
        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        // Rounds to at most two decimals using DecimalFormat's default half-even mode, then writes
        // the result back into the field; 9.999 becomes "10" and is shown as 10.0.
        final double converted = Double.valueOf(df.format(newupdatedfare));
        txtUpdatedFare.setText(String.valueOf(converted));
        if ((Double.valueOf(txtUpdatedFare.getText().toString())) <= 0) {
            Toast.makeText(this, "Invalid Fare Provided", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Records this activity's name in CMSApplication; onDestroy removes it again.
        CMSApplication.setCurrentAcitvityName(this.getClass().getName());
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        CMSApplication.removeCurrentAcitvityName(this.getClass().getName());
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }
}
