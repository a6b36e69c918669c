package co.velrezo.mobile;

/**
 * The app's Application for tests (robolectric.properties). Robolectric gives each test a new
 * Application but keeps the classes' static state, so the settings singleton would still hold
 * the previous test's preferences: it is forgotten before the app starts.
 */
public class TestCMSApplication extends CMSApplication {
    @Override
    public void onCreate() {
        AppHost.forgetSingletons();
        super.onCreate();
    }
}
