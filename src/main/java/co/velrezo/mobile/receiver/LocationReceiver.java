/*
 * Writes one line per received broadcast to a text file at the root of external storage. Each line
 * starts with the current date, followed by the polled location, or "TIMEOUT" with the last known
 * location when no fix came, or the poller's error text when neither exists. The file is created
 * on the first write and appended to afterwards.
 */
package co.velrezo.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.locationpoller.LocationPollerResult;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class LocationReceiver extends BroadcastReceiver {
    private static final String TAG = "LocationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        logLocationToFile(context, intent);
    }

    private void logLocationToFile(Context context, Intent intent) {
        String filename = "cms_mobile_locations.txt";
        File file = new File(Environment.getExternalStorageDirectory(), filename);

        try {
            // Append to the end of the file if it already exists.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file.getAbsolutePath(),
                    file.exists()));

            String message = new Date().toString() + " : ";
            writer.write(message);

            Bundle b = intent.getExtras();
            // The result is read from the broadcast's extras, and whether it holds a fix or a last
            // known location decides which outcome is written.
            LocationPollerResult locationResult = new LocationPollerResult(this, b);
            Location location = locationResult.getLocation();
            if (location == null) {
                Location lastKnown = locationResult.getLastKnownLocation();
                if (lastKnown == null) {
                    message = locationResult.getError();
                    Log.e(TAG, "ERROR=" + message);
                } else {
                    message = "TIMEOUT, lastKnown=" + lastKnown.toString();
                    Log.d(TAG, message);
                }
            } else {
                Location lastKnown = locationResult.getLastKnownLocation();
                if (lastKnown != null) {
                    // distanceTo gives metres between the last known location and the new fix;
                    // this value is only logged and never written to the file.
                    float distance = lastKnown.distanceTo(location);
                    Log.d(TAG, "Distance diff : " + distance);
                } else {
                    Log.d(TAG, "Distance cannot compare.");
                }
                message = location.toString();
                Log.d(TAG, message);
            }
            // Null here only when there was no fix, no last known location, and getError returned
            // null.
            if (message == null) {
                message = "Invalid broadcast received!";
                Log.d(TAG, "Invalid broadcast received!");
            }
            writer.write(message);
            writer.write("\n");
            writer.close();
        } catch (IOException e) {
            // A failed open or write is logged and the broadcast is otherwise dropped.
            Log.e(TAG, "Exception appending to log file", e);
        }
    }
}
