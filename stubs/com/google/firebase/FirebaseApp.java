/*
 * Stand-in for com.google.firebase.FirebaseApp of the Firebase SDK, which needs a real project's
 * keys and a cloud backend that this build has not. It only holds the one default app; the
 * stand-ins of Crashlytics and Remote Config need nothing from it.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static final Object LOCK = new Object();
    private static FirebaseApp sDefaultApp;

    private FirebaseApp() {
    }

    /**
     * Makes the default app on the first call and returns it on every call.
     */
    public static FirebaseApp initializeApp(Context context) {
        synchronized (LOCK) {
            if (sDefaultApp == null) {
                sDefaultApp = new FirebaseApp();
            }
            return sDefaultApp;
        }
    }
}
