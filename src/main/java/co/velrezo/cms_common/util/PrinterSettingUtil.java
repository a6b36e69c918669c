package co.velrezo.cms_common.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The receipt printer's connection settings, read from the default SharedPreferences. Every value
 * is stored as a String (as list and text preferences store them). The printer model is not here:
 * it is the "model,a,b" value of pref_printer_device_model_key.
 */
public class PrinterSettingUtil {

    /**
     * "1" Bluetooth, "2" TCP.
     */
    public static final String KEY_CONNECTIVITY_MODE = "pref.printer.connectivity.mode";
    public static final String KEY_BLUETOOTH_ADDRESS = "pref.printer.bluetooth.address";
    public static final String KEY_IP = "pref.printer.ip";
    public static final String KEY_PORT = "pref.printer.port";
    /**
     * The printer's name; empty while no printer has been set up.
     */
    public static final String KEY_FRIENDLY_NAME = "pref.printer.friendly.name";

    /**
     * 1 Bluetooth (the default), 2 TCP. Any other stored number is returned as it is.
     */
    public static int getConnectivityMode(Context context) {
        return Integer.parseInt(getString(context, KEY_CONNECTIVITY_MODE, "1"));
    }

    public static String getBluetoothAddress(Context context) {
        return getString(context, KEY_BLUETOOTH_ADDRESS, "");
    }

    public static String getIp(Context context) {
        return getString(context, KEY_IP, "");
    }

    /**
     * Returned as stored; the caller parses it.
     */
    public static String getPort(Context context) {
        return getString(context, KEY_PORT, "");
    }

    public static String getFriendlyName(Context context) {
        return getString(context, KEY_FRIENDLY_NAME, "");
    }

    private static String getString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue).trim();
    }
}
