/*
 * On boot completion, reads the autostart preference and either opens the main activity or closes
 * the log and ends the whole process.
 */
package co.velrezo.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.activities.CMSMainActivity;

public class CMSAutoStart extends BroadcastReceiver {
	private static String TAG = "CMSAutoStart";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.w(TAG, "android.intent.action.BOOT_COMPLETED Received.");
		// The warning above is logged for any broadcast, but only the boot action goes further;
		// the preference counts as false when it has never been set, so autostart is off by
		// default.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			boolean atuoStart = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref.general.autostart", false);
			Log.w(TAG, "Preference value = " + atuoStart);
			if (atuoStart) {
				Intent mainIntent = new Intent(context, CMSMainActivity.class);
				// A receiver has no activity task of its own, so NEW_TASK is needed for this
				// start.
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(mainIntent);
				Log.w(TAG, "Auto start after boot completed.");
			} else {
				Log.w(TAG, "Do not auto start CMS.");
				Log.close();
				System.exit(0);
			}
		}
	}

}
