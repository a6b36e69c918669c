package co.velrezo.mobile.locationpoller;

import android.os.HandlerThread;
import android.os.PowerManager;

/**
 * A HandlerThread with hooks around its looper: onPreExecute runs on the thread once the looper is
 * ready, onPostExecute after the looper has quit. A wake lock given to it is held while the thread
 * runs and released in onPostExecute.
 */
public class WakefulThread extends HandlerThread {

    private final PowerManager.WakeLock wakeLock;

    public WakefulThread(String name) {
        this(null, name);
    }

    public WakefulThread(PowerManager.WakeLock wakeLock, String name) {
        super(name);
        this.wakeLock = wakeLock;
    }

    protected void onPreExecute() {
    }

    protected void onPostExecute() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    protected void onLooperPrepared() {
        onPreExecute();
    }

    @Override
    public void run() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        try {
            super.run();
        } finally {
            onPostExecute();
        }
    }
}
