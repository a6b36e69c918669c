/*
 * Lays out a signing pad with Clear and Save buttons under a branded toolbar, and shows itself
 * over the lock screen with the screen kept on. Save asks SignatureView for PNG bytes of the drawn
 * area. That view gives null until a stroke has actually moved, so an empty pad or a bare tap
 * keeps the screen open with a toast.
 */
package co.velrezo.mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.R;
import co.velrezo.mobile.data.ClientData;

/**
 * Takes the customer's signature for the current job. Save stores it as PNG bytes in ClientData
 * and answers RESULT_OK with "status"="done"; leaving with back answers RESULT_CANCELED and
 * stores nothing.
 */
public class SignatureActivity extends AppCompatActivity {

    private static final String TAG = "SignatureActivity";

    private SignatureView signatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setWindows();
        setContentView(R.layout.signature_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // These action bar calls depend on setSupportActionBar having been given the toolbar on
        // the line before, so they must stay after it.
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gradent_actionbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_logo));

        signatureView = (SignatureView) findViewById(R.id.signatureView);
        Button btnClearSignature = (Button) findViewById(R.id.btnClearSignature);
        Button btnSaveSignature = (Button) findViewById(R.id.btnSaveSignature);

        btnClearSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing also resets the view's empty flag, so Save refuses again until a new
                // stroke is drawn.
                signatureView.clear();
            }
        });
        btnSaveSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSignature();
            }
        });
    }

    private void setWindows() {
        // Passing the same bits as both value and mask turns on all four flags and leaves every
        // other window flag as it was.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Nothing is returned until something has been signed.
     */
    private void saveSignature() {
        byte[] signature = signatureView.getSignaturePng();
        // A tap alone gives null: down and up at the same point make lineTo return early, so the
        // view stays empty.
        if (signature == null) {
            Toast.makeText(this, getString(R.string.Signature_Missing), Toast.LENGTH_SHORT).show();
            return;
        }
        // The bytes are stored before the result is set, so they are already in place when the
        // caller handles RESULT_OK.
        ClientData.setSignatureByteArray(signature);
        Log.i(TAG, "Signature saved, " + signature.length + " bytes");
        Bundle bundle = new Bundle();
        // This is the only extra. The signature itself travels through ClientData, not the Intent.
        bundle.putString("status", "done");
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}
