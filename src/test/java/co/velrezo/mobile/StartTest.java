/*
 * Starts the app under Robolectric and checks the start-up flow. AppHost launches the launcher
 * activity and idles the main looper. The tests check the disclosure dialog, the activities that
 * follow accepting it, a remote config that cannot be parsed, and the admin flag, which holds only
 * for the first onCreate.
 */
package co.velrezo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import co.velrezo.mobile.activities.CMSLoginActivity;
import co.velrezo.mobile.activities.CMSMainActivity;
import co.velrezo.mobile.data.ClientData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesTheLoginForm() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.idle();
        AlertDialog disclosure = (AlertDialog) AppHost.shownDialog();
        disclosure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The main activity is expected first and then the login activity, and by then the main
        // activity is finishing.
        Activity main = host.waitForActivity(5000);
        assertTrue(main instanceof CMSMainActivity);
        Activity login = host.waitForActivity(5000);
        assertTrue(login instanceof CMSLoginActivity);
        assertTrue(main.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
    }

    @Test
    public void aFailedRemoteConfigFetchStillShowsTheDisclosureOnce() throws Exception {
        java.nio.file.Path unreadable = java.nio.file.Files.createTempFile("remote-config", ".json");
        java.nio.file.Files.write(unreadable, "not json".getBytes());
        // The property points the remote config at a file holding "not json". It is cleared in
        // finally, so other tests in the same JVM read the usual config.
        System.setProperty("remoteconfig.file", unreadable.toString());
        try {
            AppHost host = new AppHost();
            Activity splash = host.launch();
            host.idle();
            assertTrue(AppHost.shownDialog().isShowing());
            // The failed fetch leaves the splash in place with the disclosure still showing.
            assertFalse(splash.isFinishing());
        } finally {
            System.clearProperty("remoteconfig.file");
        }
    }

    @Test
    public void onlyTheFirstLaunchOfAReleaseBuildIsAdmin() {
        CMSApplication app = (CMSApplication) RuntimeEnvironment.getApplication();
        assertTrue(ClientData.isAdminUser());
        // The first start sets the admin flag and leaves the first-login value at 1; calling
        // onCreate a second time clears the flag.
        assertEquals(1, CMSPreferencesUtil.getInstance(app).getFirstTimeLogin());

        app.onCreate();
        assertFalse(ClientData.isAdminUser());
    }
}
