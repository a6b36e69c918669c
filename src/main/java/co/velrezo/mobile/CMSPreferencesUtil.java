package co.velrezo.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.velrezo.cms_common.logcat.Log;

/**
 * Typed access to the application's settings (res/xml/settings.xml) and to the few values the
 * server hands out (update url, payment details), all kept in the default SharedPreferences.
 * The defaults below are the ones settings.xml declares; they are also written to the
 * preferences once when the instance is created.
 */
public class CMSPreferencesUtil {
    private static final String TAG = "CMSPreferencesUtil";

    // Values no setting exposes.
    private static final String KEY_PDA_UPDATE_URL = "pref.pda.update.url";
    private static final String KEY_PDA_OLD_VERSION_COMPATIBLE = "pref.pda.old.version.compatible";
    private static final String KEY_PAYMENT_CLIENT_KEY = "pref.payment.client.key";
    private static final String KEY_PAYMENT_TYPE = "pref.payment.type";
    private static final String KEY_FIRST_TIME_LOGIN = "pref.first.time.login";
    private static final String KEY_LOG_INTERNAL_STORAGE_ENABLE = "pref.log.internal.storage.enable";

    private static CMSPreferencesUtil instance;

    private final Context context;
    private final SharedPreferences preferences;

    private CMSPreferencesUtil(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        PreferenceManager.setDefaultValues(this.context, R.xml.settings, false);
    }

    public static synchronized CMSPreferencesUtil getInstance(Context context) {
        if (instance == null) {
            instance = new CMSPreferencesUtil(context);
        }
        return instance;
    }

    public boolean getAutoLoginMode() {
        return getBoolean(R.string.pref_auto_login_key, false);
    }

    public boolean getEnableBetaFeatures() {
        return getBoolean(R.string.pref_enable_beta_features_key, false);
    }

    /**
     * Hours between two update checks against the server.
     */
    public int getAutoUpdateInterval() {
        return getInt(R.string.pref_auto_update_interval_key, 24);
    }

    public String getPDAUpdateUrl() {
        return preferences.getString(KEY_PDA_UPDATE_URL, "");
    }

    public void setPDAUpdateUrl(String url) {
        preferences.edit().putString(KEY_PDA_UPDATE_URL, url).apply();
    }

    /**
     * True until the server says otherwise: older versions may keep running.
     */
    public boolean getPDAOldVersionCompatible() {
        return preferences.getBoolean(KEY_PDA_OLD_VERSION_COMPATIBLE, true);
    }

    public void setPDAOldVersionCompatible(boolean compatible) {
        preferences.edit().putBoolean(KEY_PDA_OLD_VERSION_COMPATIBLE, compatible).apply();
    }

    public void setPaymentDetails(String clientKey, String serviceType) {
        preferences.edit()
                .putString(KEY_PAYMENT_CLIENT_KEY, clientKey == null ? "" : clientKey)
                .putString(KEY_PAYMENT_TYPE, serviceType == null ? "" : serviceType)
                .apply();
    }

    public String getKeyPaymentClientKey() {
        return preferences.getString(KEY_PAYMENT_CLIENT_KEY, "");
    }

    public String getPaymentType() {
        return preferences.getString(KEY_PAYMENT_TYPE, "");
    }

    public boolean getShowConnectivity() {
        return getBoolean(R.string.pref_show_connectivity_key, true);
    }

    /**
     * "ACCURACY_FINE" or "ACCURACY_COARSE".
     */
    public String getGpsAccuracy() {
        return getString(R.string.pref_admin_gps_advance_settings_accuracy_key, "ACCURACY_FINE");
    }

    /**
     * "ACCURACY_HIGH", "ACCURACY_MEDIUM", "ACCURACY_LOW" or "NO_REQUIREMENT", as the two below.
     */
    public String getGpsAccuracySpeed() {
        return getString(R.string.pref_admin_gps_advance_settings_speed_accuracy_key, "NO_REQUIREMENT");
    }

    public String getGpsAccuracyHorizontal() {
        return getString(R.string.pref_admin_gps_advance_settings_horizontal_accuracy_key, "ACCURACY_HIGH");
    }

    public String getGpsAccuracyVertical() {
        return getString(R.string.pref_admin_gps_advance_settings_vertical_accuracy_key, "NO_REQUIREMENT");
    }

    /**
     * "POWER_HIGH", "POWER_MEDIUM", "POWER_LOW" or "NO_REQUIREMENT".
     */
    public String getGpsPowerRequirement() {
        return getString(R.string.pref_admin_gps_advance_settings_power_requirement_key, "NO_REQUIREMENT");
    }

    public boolean getGpsAltitudeRequirement() {
        return getBoolean(R.string.pref_admin_gps_advance_settings_altitude_required_key, false);
    }

    public boolean getGpsBearingRequirement() {
        return getBoolean(R.string.pref_admin_gps_advance_settings_bearing_required_key, false);
    }

    public boolean getGpsCostRequirement() {
        return getBoolean(R.string.pref_admin_gps_advance_settings_cost_allowed_key, true);
    }

    public boolean getGpsRestartTweak() {
        return getBoolean(R.string.pref_admin_gps_advance_settings_restart_tweak_key, false);
    }

    /**
     * Seconds without a fix before the location poller is restarted.
     */
    public int getGpsRestartTweakTimeout() {
        return getInt(R.string.pref_admin_gps_advance_settings_restart_tweak_timeout_key, 60);
    }

    public boolean getGpsStatusMonitor() {
        return getBoolean(R.string.pref_admin_gps_status_monitor_key, true);
    }

    public boolean getServerConnectivityMonitor() {
        return getBoolean(R.string.pref_admin_server_connectivity_monitor_key, true);
    }

    /**
     * Seconds of server silence before the socket is reconnected.
     */
    public int getServerConnectivityMonitorTimeout() {
        return getInt(R.string.pref_admin_server_connectivity_monitor_timeout_key, 30);
    }

    public boolean isDataMonitoringAllowed() {
        return getBoolean(R.string.pref_sent_received_data_log_key, false);
    }

    /**
     * Number of daily sent/received data log files to keep.
     */
    public int getMaxSentReceivedFiles() {
        return getInt(R.string.pref_sent_received_data_log_files_key, 3);
    }

    /**
     * 0 until the application has been started once.
     */
    public int getFirstTimeLogin() {
        return preferences.getInt(KEY_FIRST_TIME_LOGIN, 0);
    }

    public void setFirstTimeLogin(int firstTimeLogin) {
        preferences.edit().putInt(KEY_FIRST_TIME_LOGIN, firstTimeLogin).apply();
    }

    public void setLogInternalStorageEnable(boolean enable) {
        preferences.edit().putBoolean(KEY_LOG_INTERNAL_STORAGE_ENABLE, enable).apply();
    }

    private boolean getBoolean(int keyId, boolean defaultValue) {
        return preferences.getBoolean(context.getString(keyId), defaultValue);
    }

    private String getString(int keyId, String defaultValue) {
        return preferences.getString(context.getString(keyId), defaultValue);
    }

    /**
     * The number settings are EditText preferences, stored as text. Text that is not a number
     * gives the default.
     */
    private int getInt(int keyId, int defaultValue) {
        String value = getString(keyId, String.valueOf(defaultValue));
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            Log.w(TAG, "Not a number for " + context.getString(keyId) + ": " + value);
            return defaultValue;
        }
    }
}
