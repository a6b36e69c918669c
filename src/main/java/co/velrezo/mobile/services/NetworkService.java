package co.velrezo.mobile.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import co.velrezo.cms_common.NotificationHelper;
import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.R;
import co.velrezo.mobile.activities.CMSMainActivity;

/**
 * Holds the connection to the dispatch server for the whole session. Screens bind to it and talk
 * to the server through the CMSServiceBinder it returns. While started it runs in the foreground,
 * with a notification that shows the connection state.
 */
public class NetworkService extends Service {

    private static final String TAG = "NetworkService";

    private CMSServiceBinder binder;
    private volatile boolean connected = false;
    private volatile boolean reconnecting = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Made here, not as a field, because the binder needs the service's system services.
        binder = new CMSServiceBinder(this, getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind " + ((intent == null) ? null : intent.getAction()));
        return binder;
    }

    /**
     * Screens start the service with startForegroundService, so it must go to the foreground here,
     * within a few seconds of the start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand " + ((intent == null) ? null : intent.getAction()));
        Notification notification = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The location type may only be claimed once the location permission is granted.
            int type = (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
            startForeground(NotificationHelper.CMS_SERVICE_NOTIFICATION, notification, type);
        } else {
            startForeground(NotificationHelper.CMS_SERVICE_NOTIFICATION, notification);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        binder.StopPinger();
        binder.StopServer(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        super.onDestroy();
    }

    /**
     * Shows the connection state in the service notification: (true, false) connected,
     * (false, true) reconnecting after a drop, (false, false) offline.
     */
    public void updateNotification(boolean connected, boolean reconnecting) {
        this.connected = connected;
        this.reconnecting = reconnecting;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(NotificationHelper.CMS_SERVICE_NOTIFICATION, buildNotification());
        }
    }

    /**
     * The server address used while the setting is unset.
     */
    public String getDefaultServer() {
        return getString(R.string.default_server_ip);
    }

    /**
     * The server port used while the setting is unset, as text like the setting itself.
     */
    public String getDefaultPort() {
        return getString(R.string.default_server_port);
    }

    private Notification buildNotification() {
        int state;
        if (connected) {
            state = R.string.notification_connected;
        } else if (reconnecting) {
            state = R.string.notification_reconnecting;
        } else {
            state = R.string.notification_offline;
        }

        Intent intent = new Intent(this, CMSMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, getString(R.string.notification_id));
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(R.string.local_service_label))
                .setContentText(getString(state))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        return builder.build();
    }
}
