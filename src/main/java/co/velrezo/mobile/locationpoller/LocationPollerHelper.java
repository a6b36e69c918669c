package co.velrezo.mobile.locationpoller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.CMSApplication;
import co.velrezo.mobile.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Keeps the one location provider the app shares and checks the location prerequisites.
 */
public class LocationPollerHelper {

    private static final String TAG = "LocationPollerHelper";
    private static final Object lock = new Object();
    private static ICmsLocationProvider cmsLocationProvider;

    /**
     * Returns the shared provider. The first call makes it, of the kind the GPS API setting names,
     * with listener added for context; later calls return it unchanged and add nothing, so callers
     * add their listeners with addListener when they need them.
     */
    public static ICmsLocationProvider getCmsLocationProvider(Context context, OnLocationChangeListener listener) {
        synchronized (lock) {
            if (cmsLocationProvider == null) {
                String apiType = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        context.getString(R.string.pref_admin_gps_advance_api_type_key),
                        context.getString(R.string.pref_admin_gps_advance_api_type_default));
                if (CmsLocationProviderType.GooglePlayServices.name().equalsIgnoreCase(apiType)) {
                    cmsLocationProvider = new CmsGooglePlayServicesLocProvider(context, listener);
                } else {
                    cmsLocationProvider = new CmsLocationProvider(context, listener);
                }
                Log.i(TAG, "Location provider " + apiType + " created");
            }
            return cmsLocationProvider;
        }
    }

    /**
     * Stops the shared provider and forgets it; the next getCmsLocationProvider makes a new one.
     */
    public static void close() {
        synchronized (lock) {
            if (cmsLocationProvider != null) {
                cmsLocationProvider.stopLocationPoller();
                cmsLocationProvider = null;
                Log.i(TAG, "Location provider closed");
            }
        }
    }

    /**
     * Whether the GPS provider is on. With promptUser, and when context is an activity, a switched
     * off GPS also brings up a dialog that offers the location settings; that needs the UI
     * thread. Without promptUser nothing is shown.
     */
    public static boolean checkForGPS(Context context, boolean promptUser) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!enabled && promptUser && context instanceof Activity) {
            final Activity activity = (Activity) context;
            CMSApplication.ConfirmDialog(activity, activity.getString(R.string.gps_disabled_title),
                    activity.getString(R.string.gps_disabled_message), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        }
                    });
        }
        return enabled;
    }

    /**
     * Whether Google Play services are installed and usable on this device.
     */
    public static boolean checkForGooglePlayServices(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
