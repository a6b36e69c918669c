package co.velrezo.mobile;

import android.os.Environment;

import org.robolectric.shadows.ShadowStatFs;

/**
 * The app's Application for tests (robolectric.properties). Robolectric gives each test a new
 * Application but keeps the classes' static state, so the settings singleton would still hold
 * the previous test's preferences: it is forgotten before the app starts. Robolectric reports no
 * free space on any disk; the data folder gets this machine's, as a device's would have.
 */
public class TestCMSApplication extends CMSApplication {
    @Override
    public void onCreate() {
        AppHost.forgetSingletons();
        int free = (int) Math.min(Integer.MAX_VALUE, new java.io.File(System.getProperty("java.io.tmpdir")).getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), Integer.MAX_VALUE, free, free);
        super.onCreate();
    }
}
