/*
 * Usage is with(context), then onUpdateNeeded(listener), then check(), which reads values already
 * held by the FirebaseRemoteConfig singleton without fetching. Each check() makes one listener
 * call, or none if no listener was set.
 */
package co.velrezo.mobile.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import co.velrezo.cms_common.logcat.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.jetbrains.annotations.Nullable;

/**
 * Decides from the remote config whether this version of the app must be updated before use:
 * it must when force_update_required is set and the app's versionName differs from
 * force_update_current_version. The listener then gets force_update_store_url.
 */
public class ForceUpdateChecker {

    private static final String TAG = "ForceUpdateChecker";

    private static final String KEY_UPDATE_REQUIRED = "force_update_required";
    private static final String KEY_CURRENT_VERSION = "force_update_current_version";
    private static final String KEY_UPDATE_URL = "force_update_store_url";

    public interface OnUpdateNeededListener {
        void onUpdateNeeded(@Nullable String updateUrl);

        void updateNotNeeded();
    }

    private final Context context;
    /**
     * May stay null; check() then calls nothing.
     */
    private OnUpdateNeededListener onUpdateNeededListener;

    private ForceUpdateChecker(Context context) {
        this.context = context;
    }

    public static ForceUpdateChecker with(Context context) {
        return new ForceUpdateChecker(context);
    }

    public ForceUpdateChecker onUpdateNeeded(OnUpdateNeededListener onUpdateNeededListener) {
        this.onUpdateNeededListener = onUpdateNeededListener;
        return this;
    }

    public void check() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        // A missing key reads as false, so the version is not compared at all.
        if (remoteConfig.getBoolean(KEY_UPDATE_REQUIRED)) {
            String currentVersion = remoteConfig.getString(KEY_CURRENT_VERSION);
            String appVersion = getAppVersion();
            String updateUrl = remoteConfig.getString(KEY_UPDATE_URL);

            Log.i(TAG, "Update required, app version " + appVersion + ", current version " + currentVersion);
            // Any difference counts, newer or older. Example: config "2.3.1" and app "2.3.0" call
            // onUpdateNeeded. An app newer than the config version also triggers it.
            if (!TextUtils.equals(currentVersion, appVersion)) {
                if (onUpdateNeededListener != null) {
                    onUpdateNeededListener.onUpdateNeeded(updateUrl);
                }
                // Returning here keeps updateNotNeeded from also being called.
                return;
            }
        }

        if (onUpdateNeededListener != null) {
            onUpdateNeededListener.updateNotNeeded();
        }
    }

    /**
     * Reads this package's own versionName. If the lookup fails it returns "", and any non-empty
     * config version then differs from it.
     */
    private String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppVersion >> " + e.getMessage());
            return "";
        }
    }
}
