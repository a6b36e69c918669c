/*
 * Posts a close task on a main-looper handler when the screen is created, and shows itself over
 * the lock screen. The button, back and the timer all end in close(). close() removes the pending
 * task before finishing, so a timer still waiting cannot finish the activity a second time.
 * onDestroy removes it again for the case where the activity goes away without close().
 */
package co.velrezo.mobile.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.R;

/**
 * Thanks the customer once a card payment has gone through. It closes on the button, or by itself
 * after a few seconds, and always answers RESULT_OK.
 */
public class ThankYouActivity extends AppCompatActivity {

    private static final String TAG = "ThankYouActivity";
    /**
     * 4000 ms, counted from onCreate rather than from when the screen becomes visible.
     */
    private static final long CLOSE_DELAY_MILLIS = 4000;

    /**
     * Tied to the main looper, so the timed close runs on the UI thread like the button's.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mCloseTask = new Runnable() {
        @Override
        public void run() {
            close();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setWindows();
        setContentView(R.layout.thank_you_activity);
        Button btnThankYouDone = (Button) findViewById(R.id.btnThankYouDone);
        btnThankYouDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        mHandler.postDelayed(mCloseTask, CLOSE_DELAY_MILLIS);
    }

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

    private void close() {
        // Without this, a press before the 4 seconds are up would leave the timer to call
        // setResult and finish again later.
        mHandler.removeCallbacks(mCloseTask);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The default back behaviour would answer RESULT_CANCELED, so back goes through close() to
     * answer RESULT_OK like the button.
     */
    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    protected void onDestroy() {
        // Covers a destroy that did not come through close(), so the delayed task does not fire on
        // a finished activity.
        mHandler.removeCallbacks(mCloseTask);
        super.onDestroy();
    }
}
