/*
 * Collects the device identifier, the installed app's version name and three build fields into one
 * lazily created instance for the whole process. getInstance builds it on the first call and
 * returns the same object afterwards, and toString joins every field into one key=value line.
 */
package co.velrezo.cms_common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import co.velrezo.cms_common.logcat.Log;

/**
 * Device and application details sent with the login and written to the log at start-up. Read
 * once per process.
 */
public class CMSDeviceInfo {

    private static final String TAG = "CMSDeviceInfo";

    /**
     * Set only inside getInstance, under the class lock, and never reset.
     */
    private static CMSDeviceInfo instance;

    /**
     * Settings.Secure.ANDROID_ID: stable for this app on this device and needs no permission.
     */
    public final String DEVICE_ID;
    public final String CMS_APPLICATION_VERSION;
    public final String BRAND;
    public final String DEVICE;
    public final String VERSION_RELEASE;

    private CMSDeviceInfo(Context context) {
        DEVICE_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Empty is the fallback when the package lookup fails, because the final field must still
        // be assigned on that path.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package not found : " + context.getPackageName());
        }
        CMS_APPLICATION_VERSION = version;

        BRAND = Build.BRAND;
        DEVICE = Build.DEVICE;
        VERSION_RELEASE = Build.VERSION.RELEASE;
    }

    /**
     * Synchronized so that two threads calling at the same moment still build only one instance.
     */
    public static synchronized CMSDeviceInfo getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is read; the context passed on any later call is
            // ignored.
            instance = new CMSDeviceInfo(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public String toString() {
        return "DEVICE_ID=" + DEVICE_ID
                + ", CMS_APPLICATION_VERSION=" + CMS_APPLICATION_VERSION
                + ", BRAND=" + BRAND
                + ", DEVICE=" + DEVICE
                + ", VERSION_RELEASE=" + VERSION_RELEASE;
    }
}
