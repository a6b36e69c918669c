/*
 * Lets the driver set an extra charge on the current job held in ClientData, capped by the driver
 * limit from PDASettings. onCreate reads the limit, shows any positive charge the job already has,
 * and closes the screen when there is no current job. The button handler stores the value on the
 * job only when validateExtraCharges passes, then closes the screen. The window flags let this
 * screen show over the lock screen and keep it awake.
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
import co.velrezo.mobile.data.PDASettings;

public class AddExtraChargesActivity extends AppCompatActivity
{
    private final static String TAG = "AddExtraChargesActivity";

    private EditText txtExtraCharges;
    private Button btnAddExtraCharges;
    private Job currentJob;
    /**
     * Read once in onCreate, so a later change to the setting is not seen while the screen is
     * open.
     */
    private double allowedExtraChargesLimit=0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setWindows();
        setContentView(R.layout.add_extra_charges);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gradent_actionbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_logo));

        allowedExtraChargesLimit=PDASettings.getExtraChargeLimitForDriver();
        txtExtraCharges = (EditText) findViewById(R.id.txtExtraCharges);
        btnAddExtraCharges = (Button) findViewById(R.id.btnAddExtraCharges);

        if (ClientData.getCurrentJobsCount() > 0)
        {
            currentJob = ClientData.getCurrentJob();
            // Only a positive charge is shown, and as a double, so a stored 12 appears as "12.0"
            // and a stored 0 leaves the field empty.
            if (currentJob.get_extraCharges() > 0)
            {
                txtExtraCharges.setText("" + currentJob.get_extraCharges());
            }
        } else
        {
            // Without a job there is nothing to charge, so the screen closes.
            Toast.makeText(this, "Missing Job!", Toast.LENGTH_SHORT).show();
            finish();
        }

        registeredUIEventHandlers();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    private void setWindows()
    {
        // Passing the same four flags as both value and mask sets all of them and leaves the
        // window's other flags unchanged.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    protected void registeredUIEventHandlers()
    {

        btnAddExtraCharges.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if(validateExtraCharges())
                {
                    // Disabled before finish() so that a second tap, made before the screen
                    // closes, cannot write the charge again.
                    btnAddExtraCharges.setEnabled(false);
                    currentJob.set_extraCharges(Double.parseDouble(txtExtraCharges.getText().toString()));
                    Log.i(TAG, "btnAddExtraCharges. Extra Charges is: " + txtExtraCharges.getText().toString());
                    finish();
                }
            }
        });
    }

    /**
     * Checks run in order: empty, then length, then a number at all (a lone point is not), then
     * limit. The first failing check shows a toast and returns false.
     */
    private boolean validateExtraCharges()
    {
        if ((txtExtraCharges.getText() == null) || (txtExtraCharges.getText().toString().trim().length() < 1))
        {
            Toast.makeText(AddExtraChargesActivity.this, getString(R.string.Charges_Missing), Toast.LENGTH_SHORT).show();
            return false;
        }

        // The check counts the untrimmed text, spaces included, and allows at most four
        // characters: "99.5" passes but "100.5" fails.
        if (txtExtraCharges.getText().toString().length()>4)
        {
            Toast.makeText(AddExtraChargesActivity.this, getString(R.string.Please_limit_Extra_Charges), Toast.LENGTH_SHORT).show();
            return false;
        }

        try {
            Double.parseDouble(txtExtraCharges.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(AddExtraChargesActivity.this, getString(R.string.wrong_input), Toast.LENGTH_SHORT).show();
            return false;
        }

        // The comparison is strict, so a value equal to the limit is accepted; with a limit of 50,
        // "50" passes while "50.1" fails and the toast shows the limit after the message.
        if(allowedExtraChargesLimit<Double.parseDouble(txtExtraCharges.getText().toString().trim())){
            Toast.makeText(AddExtraChargesActivity.this, getString(R.string.Maximum_Extra_Charges_limit)+allowedExtraChargesLimit, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    @Override
    protected void onPause()
    {

        // Records this activity's class name with CMSApplication on every pause; onDestroy removes
        // it again.
        CMSApplication.setCurrentAcitvityName(getClass().getName());
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        CMSApplication.removeCurrentAcitvityName(getClass().getName());
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }
}
