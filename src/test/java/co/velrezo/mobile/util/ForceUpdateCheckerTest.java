/*
 * Checks when ForceUpdateChecker asks for an update, with Robolectric supplying the application.
 * decide replaces the Remote Config defaults with a required flag, a version and a store link,
 * runs check, and returns which listener method fired.
 */
package co.velrezo.mobile.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateCheckerTest {

    private String decide(boolean required, String currentVersion) {
        Map<String, Object> config = new HashMap<>();
        config.put("force_update_required", required);
        config.put("force_update_current_version", currentVersion);
        config.put("force_update_store_url", "https://store.example/app");
        // setDefaults clears the previous defaults, so each decide call starts from only its own
        // three values.
        FirebaseRemoteConfig.getInstance().setDefaults(config);
        StringBuilder answer = new StringBuilder();
        ForceUpdateChecker.with(RuntimeEnvironment.getApplication()).onUpdateNeeded(new ForceUpdateChecker.OnUpdateNeededListener() {
            @Override
            public void onUpdateNeeded(String updateUrl) {
                answer.append("update ").append(updateUrl);
            }

            @Override
            public void updateNotNeeded() {
                answer.append("not needed");
            }
        }).check();
        // The answer is read as soon as check returns, so the test expects the listener to have
        // been called by then.
        return answer.toString();
    }

    @Test
    public void anUpdateIsNeededOnlyWhenRequiredForAnotherVersion() {
        // The app's versionName is 1.0.0 (AndroidManifest.xml).
        assertEquals("update https://store.example/app", decide(true, "1.1.0"));
        // With the same version as the app there is nothing to update, even when an update is
        // required.
        assertEquals("not needed", decide(true, "1.0.0"));
        // When no update is required, a different version alone does not call for one.
        assertEquals("not needed", decide(false, "1.1.0"));
    }
}
