/*
 * Logs driver 101 into a local DispatchServer whose company record names a separate UpdateServer
 * offering version 1.1.0. It then waits for the app to download that APK into its cache and show
 * the toast announcing the version. Both servers are kept in fields so tearDown can stop them
 * after the test.
 */
package co.velrezo.mobile;

import static org.junit.Assert.assertTrue;

import co.velrezo.mobile.data.ClientData;

import dispatch.DispatchServer;
import dispatch.UpdateServer;

import java.io.File;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The update check after a login, against the stand-in update server the dispatch server names. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private DispatchServer server;
    private UpdateServer updates;

    @After
    public void tearDown() throws Exception {
        server.stop();
        updates.stop();
    }

    @Test
    public void theCheckAfterLoginFetchesTheNewerVersion() throws Exception {
        server = new DispatchServer(0, DispatchServer.load(DispatchServer.DEFAULT_DATA));
        updates = new UpdateServer(0, "/updates", "1.1.0");
        // Set before logIn, so the company data the app receives on login already points at the
        // update server.
        server.data().getJSONObject("company").put("PDAUpdateUrl", updates.url());
        ClientData.setLastUpdateCheck(new Date(0));
        AppHost host = new AppHost();
        host.logIn(server, "101", "1234");

        File apk = new File(host.app.getCacheDir(), "updates/CmsAndroidLatestVersion.apk");
        // File.length() is 0 while the file does not exist, so this one condition also covers a
        // download that has not begun. Both parts must hold within 20 seconds.
        assertTrue(host.waitUntil(() -> apk.length() > 0
                && ShadowToast.showedToast("Version 1.1.0 is available. Downloading..."), 20000));
    }
}
