/*
 * Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics of the Firebase SDK, which
 * will not start without a real project's keys. There is no crash-report backend here, so what
 * the app hands to it goes to the app's own log (co.velrezo.cms_common.logcat.Log).
 */
package com.google.firebase.crashlytics;

import co.velrezo.cms_common.logcat.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "Recorded exception", throwable);
    }
}
