package co.velrezo.mobile.locationpoller;

import android.os.Bundle;

/**
 * Settings of one polling run, kept in a bundle: the providers to try in order and how long to
 * wait for a fix.
 */
public class LocationPollerParameter {

    private static final String KEY_PROVIDERS = "co.dorvalin.cmsmobile.locationpoller.PROVIDERS";
    private static final String KEY_TIMEOUT = "co.dorvalin.cmsmobile.locationpoller.TIMEOUT";

    private final Bundle bundle;

    public LocationPollerParameter(Bundle bundle) {
        this.bundle = bundle;
    }

    public String[] getProviders() {
        return bundle.getStringArray(KEY_PROVIDERS);
    }

    public void setProviders(String[] providers) {
        bundle.putStringArray(KEY_PROVIDERS, providers);
    }

    /**
     * In milliseconds.
     */
    public long getTimeout() {
        return bundle.getLong(KEY_TIMEOUT);
    }

    public void setTimeout(long timeout) {
        bundle.putLong(KEY_TIMEOUT, timeout);
    }
}
