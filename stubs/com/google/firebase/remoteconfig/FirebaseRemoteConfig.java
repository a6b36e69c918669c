/*
 * Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig of the Firebase SDK
 * (firebase-config is not served here, and it needs a cloud project). It keeps the in-app
 * defaults and the values a fetch activates. Its backend is a local JSON file of keys and values,
 * the values the company published: its path is the system property remoteconfig.file (default
 * stubs/remote-config.json). A fetch reads it; an absent file means nothing is published.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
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
     * Reads the published values from the file (none when it is absent); an unreadable file fails
     * the fetch. The task is complete when returned; its listeners run on the main thread.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Map<String, String> values = new HashMap<>();
        try {
            Path file = Paths.get(System.getProperty("remoteconfig.file", "stubs/remote-config.json"));
            if (Files.exists(file)) {
                JSONObject published = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                for (Iterator<String> keys = published.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    values.put(key, published.get(key).toString());
                }
            }
        } catch (Exception e) {
            source.setException(e);
            return source.getTask();
        }
        synchronized (this) {
            fetched = values;
        }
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
