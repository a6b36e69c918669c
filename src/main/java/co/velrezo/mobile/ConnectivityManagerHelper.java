package co.velrezo.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import co.velrezo.cms_common.logcat.Log;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Answers whether the device has a network and whether the internet beyond it is reachable.
 */
public class ConnectivityManagerHelper {

    private static final String TAG = "ConnectivityManagerHelper";
    private static final String PROBE_HOST = "www.google.com";
    private static final int PROBE_PORT = 80;
    /**
     * The probe runs on socket threads while a connectivity event is built, so it must give up
     * quickly. The name lookup counts towards this limit too.
     */
    private static final int PROBE_TIMEOUT_MS = 1500;

    /**
     * True when the active network is connected, whether or not the internet is reachable through
     * it.
     */
    @SuppressWarnings("deprecation")
    public static boolean isInternetConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Opens a TCP connection to a well-known internet host and closes it again. Returns false when
     * that does not succeed within PROBE_TIMEOUT_MS, e.g. on a network without internet access.
     * Must not be called on the UI thread.
     */
    public static boolean isGoogleAccessible() {
        final AtomicBoolean reachable = new AtomicBoolean(false);
        Thread probe = new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(PROBE_HOST, PROBE_PORT), PROBE_TIMEOUT_MS);
                    reachable.set(true);
                } catch (Exception e) {
                    Log.d(TAG, "isGoogleAccessible >> " + e);
                } finally {
                    try {
                        socket.close();
                    } catch (Exception e) {
                    }
                }
            }
        }, "isGoogleAccessible");
        probe.setDaemon(true);
        probe.start();
        try {
            // The name lookup is not covered by the connect timeout, so the wait is bounded here.
            probe.join(PROBE_TIMEOUT_MS);
        } catch (InterruptedException e) {
            Log.w(TAG, "isGoogleAccessible interrupted");
        }
        return reachable.get();
    }

    /**
     * Tells the user that the device is offline and offers the network settings. Must run on the UI
     * thread.
     */
    public static void checkForInternet(final Activity activity) {
        if (isInternetConnected(activity)) {
            return;
        }
        CMSApplication.ConfirmDialog(activity, activity.getString(R.string.internet_not_connected),
                activity.getString(R.string.open_network_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        }
                    }
                });
    }
}
