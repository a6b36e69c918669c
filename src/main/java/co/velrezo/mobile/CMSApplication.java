/*
 * Sets up logging, optional data-usage logging, the notification channel, Firebase and a crash
 * handler at application start. It then marks the user as admin on the first non-debug launch, and
 * always in debug builds. The current activity name is kept in a static guarded by a lock. Static
 * helpers show yes/no and OK alert dialogs, and onTerminate closes both logs.
 */
package co.velrezo.mobile;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.DropBoxManager;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDexApplication;

import co.velrezo.cms_common.logcat.DataUsageLog;
import co.velrezo.cms_common.logcat.Log;
import co.velrezo.cms_common.util.AndroidUtil;
import co.velrezo.cms_common.util.CMSDeviceInfo;
import co.velrezo.cms_common.util.DateUtil;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.PDASettings;

import com.google.firebase.FirebaseApp;

import java.lang.Thread.UncaughtExceptionHandler;

public class CMSApplication extends MultiDexApplication {

    private static final String TAG = "CMSApplication";
    private static volatile String CurrentActivityName = "CMSMainActivity";
    private static Object lock = new Object();

    @Override
    public void onCreate() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The log level comes from shared preferences and defaults to V. It is read before
        // Log.init so that the first messages already use it.
        String level = sharedPref.getString(getString(R.string.pref_logs_level_key), "V");

        initNotificationChannel();

        // The result of Log.init is stored in preferences as the internal storage logging setting.
        boolean isInitialized = Log.init(this, level);
        if (CMSPreferencesUtil.getInstance(this).isDataMonitoringAllowed()) {
            DataUsageLog.init(this, CMSPreferencesUtil.getInstance(this).getMaxSentReceivedFiles());
        }

        CMSPreferencesUtil.getInstance(this).setLogInternalStorageEnable(isInitialized);

        Log.e(TAG, "CMS Mobile Application started.");
        FirebaseApp.initializeApp(this);
        // The previous handler is captured before the new one replaces it, so every crash is still
        // passed on to it after being logged. If there was no previous handler, the crash is only
        // logged.
        final UncaughtExceptionHandler androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // A crash's details go to the log file before the platform's handler ends the process.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                new AnalyticsExceptionParser().getDescription(thread.getName(), throwable);
                if (androidDefaultUEH != null) {
                    androidDefaultUEH.uncaughtException(thread, throwable);
                }
            }
        });
        if (!AndroidUtil.isDebug(this)) {
            Log.d(TAG, "Application Mode= Not debug");
            // Example: on the first release launch the stored value is 0, so the user becomes
            // admin and 1 is stored. Every later launch reads 1 and clears admin. Debug builds are
            // always admin and never touch the stored value.
            int intFirstTime = CMSPreferencesUtil.getInstance(this).getFirstTimeLogin();
            Log.d(TAG, "firstTimeLogin==" + intFirstTime);
            if (intFirstTime == 0) {
                Log.d(TAG, "First Time Application Start");
                ClientData.setAdminUser(true);
                CMSPreferencesUtil.getInstance(this).setFirstTimeLogin(1);
            } else {
                ClientData.setAdminUser(false);
                Log.d(TAG, "Not First Time Application Start");
            }
        } else {
            ClientData.setAdminUser(true);
            Log.d(TAG, "Application Mode= debug");
        }

        loadResources();
        super.onCreate();
    }

    public void printApplicationInfo() {
        Log.e(TAG, CMSDeviceInfo.getInstance(this).toString());
    }

    /**
     * Errors while loading the formatters or settings are only logged, so startup goes on with
     * whatever was loaded.
     */
    private void loadResources() {
        try {
            DateUtil.setDateTimeFormatters(getResources().getStringArray(R.array.date_time_formatter_array));
            PDASettings.loadSettings(this);
            CMSPreferencesUtil.getInstance(this);
        } catch (Exception ex) {
            Log.e(TAG, "loadResources", ex);
        }
    }

    /**
     * Adds the current call number and job count to the system drop box as text entries.
     */
    private void addDropBoxEvents() {
        DropBoxManager drop = (DropBoxManager) getSystemService(Context.DROPBOX_SERVICE);
        drop.addText("CallNo", ClientData.getCallNo());
        drop.addText("JobsCount", String.valueOf(ClientData.getCurrentJobsCount()));
    }

    @Override
    public void onTerminate() {
        Log.e(TAG, "CMS Mobile Application Exit.");
        Log.close();
        DataUsageLog.close();
        super.onTerminate();
    }

    public static void setCurrentAcitvityName(String current) {
        synchronized (lock) {
            CurrentActivityName = current;
        }
    }

    /**
     * Resets to the default name only when the given name matches the current one, ignoring case.
     * A late call from an older activity therefore leaves a newer activity's name in place.
     */
    public static void removeCurrentAcitvityName(String current) {
        synchronized (lock) {
            if (CurrentActivityName.equalsIgnoreCase(current)) {
                CurrentActivityName = "CMSMainActivity";
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through its buttons. Both buttons share
     * one listener, which tells them apart by the which argument, BUTTON_POSITIVE or
     * BUTTON_NEGATIVE.
     */
    public static void ConfirmDialog(Context context, String title, String message,
                                     DialogInterface.OnClickListener listener) {
        AlertDialog alert = new AlertDialog.Builder(context).create();

        alert.setTitle(title);
        alert.setMessage(message);
        alert.setCancelable(false);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.Yes), listener);
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.No), listener);
        alert.setIcon(android.R.drawable.ic_dialog_alert);

        alert.show();

    }

    /**
     * Shows a single OK button and cannot be cancelled.
     */
    public static void AlertDialog(Context context, String title, String message,
                                   DialogInterface.OnClickListener listener) {
        AlertDialog alert = new AlertDialog.Builder(context).create();

        alert.setTitle(title);
        alert.setMessage(message);
        alert.setCancelable(false);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), listener);
        alert.setIcon(android.R.drawable.ic_dialog_alert);

        alert.show();
    }

    public static String getCurrentAcitvityName() {
        synchronized (lock) {
            return CurrentActivityName;
        }
    }

    /**
     * Notification channels exist only from Android O on, so older versions skip this. Creating a
     * channel again with an existing id updates its name and description.
     */
    public void initNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String id = getString(R.string.notification_id);
            String name = getString(R.string.local_service_label);
            String description = getString(R.string.foreground_service_started);

            NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(description);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
