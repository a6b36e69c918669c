/*
 * Builds a banner of an icon and a text line in code, adds it as an overlay window, and plays an
 * alert through NotificationHelper. On Android M and later the window is added only when overlay
 * permission is already granted. Otherwise the system permission screen opens for this package,
 * and no banner, sound or vibration follows. A touch listener moves the window by the finger's
 * offset from where the press began and treats a short press as a tap. The mediaPlayer and
 * vibrator fields carry what playNotification started until stopNotification ends them in
 * onDestroy.
 */
package co.velrezo.mobile.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velrezo.cms_common.NotificationHelper;
import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.R;
import co.velrezo.mobile.activities.MessengerActivity;

import java.io.IOException;

/**
 * Shows a draggable "new message" banner above other apps with sound and vibration. Tapping it
 * opens MessengerActivity and stops the service, which removes the banner.
 */
public class ChatHeadService extends Service {

    private static final String TAG = "ChatHeadService";
    /**
     * Obtained in onCreate before createView runs, because both adding and dragging the banner go
     * through it.
     */
    private WindowManager windowManager;
    /**
     * Root of the banner; onDestroy checks its parent to tell whether it was ever added to the
     * window.
     */
    private LinearLayout layout;
    /**
     * Set by playNotification only when sound is requested and the helper returns a player;
     * stopNotification stops, releases and clears it.
     */
    MediaPlayer mediaPlayer;
    /**
     * Kept so stopNotification can cancel the vibration started by the helper.
     */
    Vibrator vibrator;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        this.createView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without the overlay permission the banner was never added, so there is nothing to remove.
        if (layout != null && layout.getParent() != null) {
            windowManager.removeView(layout);
        }
        this.stopNotification();
    }

    private void createView() {
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llParams.gravity = Gravity.CENTER_VERTICAL;
        layout = new LinearLayout(this);
        layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_white));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(llParams);

        ImageView view = new ImageView(this);
        view.setImageDrawable(getResources().getDrawable(R.drawable.new_post));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        // Margins are raw pixels, so the 10 px gap looks smaller on denser screens.
        params.setMargins(10, 10, 10, 10);
        layout.addView(view, params);

        TextView text = new TextView(this);
        text.setText(R.string.new_message);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.parseColor("#424242"));
        // setTextSize with a single float uses scaled pixels, so 30 here follows the user's font
        // size setting.
        text.setTextSize(30.0f);
        text.setTypeface(null, Typeface.BOLD);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMargins(10, 10, 10, 10);
        layout.addView(text, params);

        // To display the top of all the other view controls overlap
        int typeOfView = WindowManager.LayoutParams.TYPE_PHONE;
        // From Android O, apps can no longer use TYPE_PHONE for overlays and must use
        // TYPE_APPLICATION_OVERLAY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            typeOfView = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and TRANSLUCENT gives the
        // window a pixel format with alpha.
        final WindowManager.LayoutParams params2 = new WindowManager.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                typeOfView,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With CENTER gravity, x and y are offsets from the screen centre, so the banner starts
        // centred at 0,0 and drags move it from there.
        params2.gravity = Gravity.CENTER;

        layout.setOnTouchListener(new View.OnTouchListener() {
            // The window position and raw finger position are captured at ACTION_DOWN. Each move
            // is computed from these rather than from the previous move, so rounding does not
            // build up.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            initialX = params2.x;
                            initialY = params2.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            return true;
                        // A touch that ends within the touch slop of where it began is a tap, not
                        // a drag. Starting from a service needs NEW_TASK. REORDER_TO_FRONT brings
                        // an existing MessengerActivity forward instead of stacking a new one.
                        case MotionEvent.ACTION_UP:
                            int slop = ViewConfiguration.get(ChatHeadService.this).getScaledTouchSlop();
                            if (Math.abs(event.getRawX() - initialTouchX) < slop && Math.abs(event.getRawY() - initialTouchY) < slop) {
                                Intent intent = new Intent(ChatHeadService.this, MessengerActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                stopSelf();
                            }
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // Example: a press at raw (100, 200) with the window at (0, 0) and the
                            // finger now at (130, 250) gives x = 30, y = 50.
                            params2.x = initialX + (int) (event.getRawX() - initialTouchX);
                            params2.y = initialY + (int) (event.getRawY() - initialTouchY);
                            windowManager.updateViewLayout(layout, params2);
                            return true;
                    }
                } catch (Exception ex) {
                    // Any failure while handling a touch ends the service, and its onDestroy then
                    // removes the banner if it was added.
                    stopSelf();
                    Log.e(TAG, ex.getMessage());
                }
                // Other actions such as ACTION_CANCEL, and any caught exception, are reported as
                // not consumed.
                return false;
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without the grant the overlay cannot be added, so the user is sent to this app's
            // overlay settings page instead; NEW_TASK is needed to start it from a service.
            if (!Settings.canDrawOverlays(this)) {
                Intent si = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                si.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(si);
            } else {
                windowManager.addView(layout, params2);
                playNotification(NotificationHelper.ALERT_OR_ERROR, true, true, NotificationHelper.VIBRATOR_SHORT, NotificationHelper.NOT_REPEAT);
            }
        } else {
            // Before Android M there is no runtime permission check here, so the banner is added
            // directly.
            windowManager.addView(layout, params2);
            playNotification(NotificationHelper.ALERT_OR_ERROR, true, true, NotificationHelper.VIBRATOR_SHORT, NotificationHelper.NOT_REPEAT);
        }
    }

    /**
     * Sound and vibration are independent: isNotify controls the player and isVibrate the
     * vibrator, and vTime goes to both helper calls. A failure to create or start the sound is
     * only logged, so the vibration and the banner still go ahead.
     */
    private void playNotification(int notificationType, boolean isVibrate, boolean isNotify, int vibrationType, int vTime) {
        if (isNotify) {
            try {
                mediaPlayer = NotificationHelper.getMediaPlayer(getBaseContext(), notificationType, vTime);
                if (mediaPlayer != null) {
                	mediaPlayer.start();
                }
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, ex.getMessage());
            } catch (SecurityException ex) {
                Log.e(TAG, ex.getMessage());
            } catch (IllegalStateException ex) {
                Log.e(TAG, ex.getMessage());
            } catch (IOException ex) {
                Log.e(TAG, ex.getMessage());
            }
        }
        if (isVibrate) {
            vibrator = NotificationHelper.getVibrator(getBaseContext(), notificationType, vTime, vibrationType);
        }
    }

    private void stopNotification() {
    	// The player is stopped before release, and the field is cleared afterwards, so a second
    	// call leaves the player alone.
    	if (mediaPlayer != null) {
            try {
            	mediaPlayer.stop();
            	mediaPlayer.release();
            } catch (IllegalStateException ex) {
                Log.e(TAG, ex.getMessage());
            }
            mediaPlayer = null;
        }
        if (vibrator != null) {
            try {
                vibrator.cancel();
                // The field is cleared only when cancel returns normally.
                vibrator = null;
            } catch (IllegalStateException ex) {
                Log.e(TAG, ex.getMessage());
            }
        }
    }
}
