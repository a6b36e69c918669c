/*
 * Event carrying whether the socket is connected and whether Google is reachable; when the event
 * is built on the UI thread, the reachability check runs on a separate thread.
 */
package co.velrezo.mobile.listeners;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.cms_common.util.AndroidUtil;
import co.velrezo.mobile.ConnectivityManagerHelper;

import java.util.EventObject;

public class SocketStatusChangeEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    protected static final String TAG = "co.dorvalin.cmsmobile.activities.SocketStatusChangeEvent";
    public boolean isConnected = false;
    public boolean isGoogleAccessible = false;

    public SocketStatusChangeEvent(Object source, boolean connected) {
        super(source);
        isConnected = connected;
        // On the UI thread the check runs on a new thread, so the constructor returns with
        // isGoogleAccessible still false, and listeners may read it before the result is set.
        if (AndroidUtil.isUIThread()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        isGoogleAccessible = ConnectivityManagerHelper.isGoogleAccessible();
                    } catch (Exception e) {
                        Log.e(TAG, "In SocketStatusChangeEvent isUIThread >>" + e.getMessage());
                    }
                }
            }, "SocketStatusChangeEvent").start();
        } else {
            // Off the UI thread the check runs inline, and any exception it throws propagates out
            // of the constructor.
            isGoogleAccessible = ConnectivityManagerHelper.isGoogleAccessible();
        }
    }

    public SocketStatusChangeEvent(Object source, boolean connected, boolean GoogleAccessible) {
        super(source);
        isConnected = connected;
        isGoogleAccessible = GoogleAccessible;
    }
}
