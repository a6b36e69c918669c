/*
 * Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig of the Firebase SDK
 * (firebase-config is not served here, and it needs a cloud project). It keeps the in-app
 * defaults and the values a fetch activates. There is no config backend to reach, so a fetch
 * completes successfully with no values; getters then answer from the defaults.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig sInstance;

    private final Map<String, Object> defaults = new HashMap<>();
    /**
     * Values of the last fetch, waiting for activateFetched; null when none is waiting.
     */
    private Map<String, String> fetched;
    private final Map<String, String> activated = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    public synchronized void setDefaults(Map<String, Object> defaultsMap) {
        defaults.clear();
        defaults.putAll(defaultsMap);
    }

    /**
     * No backend answers here, so the fetch brings no values. The task is complete when returned;
     * its listeners run on the main thread.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        synchronized (this) {
            fetched = new HashMap<>();
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    /**
     * Makes the last fetched values the active ones. False when no fetch is waiting.
     */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        activated.clear();
        activated.putAll(fetched);
        fetched = null;
        return true;
    }

    /**
     * The active value, else the default; false when neither is set.
     */
    public synchronized boolean getBoolean(String key) {
        Object value = getValue(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(value.toString().trim());
    }

    /**
     * The active value, else the default; "" when neither is set.
     */
    public synchronized String getString(String key) {
        Object value = getValue(key);
        return (value == null) ? "" : value.toString();
    }

    private Object getValue(String key) {
        if (activated.containsKey(key)) {
            return activated.get(key);
        }
        return defaults.get(key);
    }
}
