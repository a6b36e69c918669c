/*
 * Drives the app's settings screen in Robolectric against a local DispatchServer. The screen is
 * opened from the login menu, from the main menu after a driver logs in, or started directly. Each
 * test gets a fresh server loaded with the default data and a fresh AppHost, and tearDown stops
 * the server. Preferences are tapped through the click helper, which finds the row in the screen's
 * list, so a test only reaches what the screen shows. The password form is filled through type.
 */
package co.velrezo.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListView;

import co.velrezo.mobile.AppHost;
import co.velrezo.mobile.CMSPreferencesUtil;
import co.velrezo.mobile.CMSUpdaterHelper;
import co.velrezo.mobile.R;

import dispatch.DispatchServer;
import dispatch.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings screen for the admin and for a driver, the password change and the update check it leads to. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private DispatchServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed and the real port is read back through getPort, which is what the port
        // preference and the login checks use.
        server = new DispatchServer(0, DispatchServer.load(DispatchServer.DEFAULT_DATA));
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, passed or failed, so no server outlives its test.
        server.stop();
    }

    @Test
    public void theServerPortSetOnTheScreenIsUsedByTheNextLogin() throws Exception {
        Activity login = host.start(new Intent(host.app, CMSLoginActivity.class));
        shadowOf(login).clickMenuItem(R.id.itemSettings);
        // Opened from the login screen before any login, the settings show the admin section and
        // not the user section.
        PreferenceActivity settings = (PreferenceActivity) host.waitForActivity(5000);
        assertNotNull(settings.findPreference(host.app.getString(R.string.Admin_Preferences)));
        assertNull(settings.findPreference(host.app.getString(R.string.User_Preferences)));

        // The port is entered through the preference's own dialog and OK button, as a user saves
        // it, and the summary is then checked to show the new value.
        EditTextPreference port = (EditTextPreference) settings.findPreference(host.app.getString(R.string.pref_network_port_key));
        click(settings, port);
        port.getEditText().setText(String.valueOf(server.getPort()));
        ((AlertDialog) port.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(String.valueOf(server.getPort()), port.getSummary());
        // Finishing the settings screen returns to the same login activity, whose fields are
        // filled next.
        settings.finish();

        ((EditText) login.findViewById(R.id.etxtCallNo)).setText("101");
        ((EditText) login.findViewById(R.id.etxtPassword)).setText("1234");
        login.findViewById(R.id.btnLogin).performClick();
        // Success is judged on the server side, by call number 101 going online within 20 seconds.
        assertTrue(host.waitUntil(() -> server.isOnline("101"), 20000));
    }

    @Test
    public void aClearedZoneThresholdIsRefusedAndTheOldOneKept() throws Exception {
        PreferenceActivity settings = (PreferenceActivity) host.start(new Intent(host.app, CMSSettingsActivity.class));
        EditTextPreference threshold = (EditTextPreference) settings.findPreference(host.app.getString(R.string.pref_general_zone_threshhold_key));
        click(settings, threshold);
        // An empty entry is confirmed with OK, and the text still reads 100 afterwards, so an
        // empty value does not replace the stored one.
        threshold.getEditText().setText("");
        ((AlertDialog) threshold.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals("100", threshold.getText());
    }

    @Test
    public void aDriverChangesThePasswordAndLogsInWithTheNewOne() throws Exception {
        Activity main = host.logIn(server, "102", "5678");
        shadowOf(main).clickMenuItem(R.id.itemSettings1);
        PreferenceActivity settings = (PreferenceActivity) host.waitForActivity(5000);
        // After tapping the log-out-admin preference, neither the admin nor the general section is
        // on the screen, while the password-change entry still is.
        click(settings, settings.findPreference(host.app.getString(R.string.pref_log_out_admin_key)));
        assertNull(settings.findPreference(host.app.getString(R.string.Admin_Preferences)));
        assertNull(settings.findPreference(host.app.getString(R.string.General_Preferences)));
        // The password-change preference is looked up by its literal key rather than a string
        // resource.
        click(settings, settings.findPreference("pref.change.password"));
        Activity change = host.waitForActivity(5000);

        // A wrong old password gives a toast and leaves the form open, and the second attempt with
        // the right old password 5678 closes it.
        type(change, "0000", "9999", "9999");
        assertEquals("The old password is incorrect", ShadowToast.getTextOfLatestToast());
        type(change, "5678", "9999", "9999");
        assertTrue(host.waitUntil(() -> change.isFinishing(), 10000));
        assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast());
        // The server's driver record holds 9999, so the change reached the server and was not only
        // kept on the device.
        assertEquals("9999", server.driver("102").getString("password"));

        // Logging off asks for confirmation, OK brings back the login screen, and there the new
        // password 9999 must open the main screen.
        shadowOf(main).clickMenuItem(R.id.itemLogoff);
        host.idle();
        ((AlertDialog) AppHost.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitForActivity(10000);
        assertTrue(host.logIn(server, "102", "9999") instanceof CMSMainActivity);
    }

    @Test
    public void theManualUpdateCheckDecidesFromTheVersionText() throws Exception {
        // One server publishes 1.0.0, the version the about screen shows for this build, and the
        // other publishes 1.1.0, both under /updates.
        UpdateServer same = new UpdateServer(0, "/updates", "1.0.0");
        UpdateServer newer = new UpdateServer(0, "/updates", "1.1.0");
        try {
            CMSPreferencesUtil preferences = CMSPreferencesUtil.getInstance(host.app);
            // With old-version compatibility off, isNewVersionCompatible is expected true after
            // the same-version check and false after the newer one.
            preferences.setPDAOldVersionCompatible(false);
            PreferenceActivity settings = (PreferenceActivity) host.start(new Intent(host.app, CMSSettingsActivity.class));
            Preference check = settings.findPreference(host.app.getString(R.string.pref_check_for_update_manual_key));
            preferences.setPDAUpdateUrl(same.url() + "/CmsAndroidLatestVersion.txt");
            click(settings, check);
            assertTrue(host.waitUntil(() -> ShadowToast.showedToast("The application is up to date (version 1.0.0)."), 10000));
            assertTrue(CMSUpdaterHelper.isNewVersionCompatible(host.app, false));

            preferences.setPDAUpdateUrl(newer.url() + "/CmsAndroidLatestVersion.txt");
            // The first check may still count as running, so the tap is repeated until it no
            // longer draws the in-progress toast. Toasts are cleared before each tap so an old one
            // is not counted.
            assertTrue(host.waitUntil(() -> {
                ShadowToast.reset();
                click(settings, check);
                return !ShadowToast.showedToast("Update is already in progress.");
            }, 5000));
            assertTrue(host.waitUntil(() -> ShadowToast.showedToast("Version 1.1.0 is available. Downloading..."), 10000));
            assertFalse(CMSUpdaterHelper.isNewVersionCompatible(host.app, false));
        } finally {
            same.stop();
            newer.stop();
        }
    }

    /**
     * Fills the old, new and confirm fields in that order and presses the change button, leaving
     * the caller to check the toast.
     */
    private void type(Activity change, String old, String password, String confirm) {
        ((EditText) change.findViewById(R.id.txtOldPassword)).setText(old);
        ((EditText) change.findViewById(R.id.txtNewPassword)).setText(password);
        ((EditText) change.findViewById(R.id.txtConfirmPassword)).setText(confirm);
        change.findViewById(R.id.btnChangePassword).performClick();
    }

    /** Taps a preference in the screen's list, as a user does. */
    private void click(PreferenceActivity settings, Preference preference) {
        // Items are compared by identity, so only that exact Preference object is tapped; if it is
        // not in the list, nothing is clicked and no error is raised.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                // A fresh row view is built for the click, and the position doubles as the row id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Lets work queued by the click, such as opening a dialog or screen, run before the caller
        // continues.
        host.idle();
    }
}
