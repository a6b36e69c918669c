package co.velrezo.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would, under Robolectric: the launcher activity, then every screen the
 * app moves to. For each screen it prints the activity's name and visible texts and saves a
 * screenshot under target/screens. Run: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = CMSApplication.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Activity screen = host.launch();
        int shot = 0;
        while (screen != null) {
            host.idle();
            show(screen, ++shot);
            Dialog dialog = AppHost.shownDialog();
            if (dialog != null) {
                System.out.println("  dialog: " + AppHost.visibleTexts(dialog.getWindow().getDecorView()));
                AppHost.screenshot(dialog.getWindow().getDecorView(), String.format("%02d-%s-dialog", shot, name(screen)));
                if (dialog instanceof AlertDialog) {
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    host.idle();
                }
            }
            Activity next = host.waitForActivity(5000);
            if (next == null) {
                host.idle();
                next = host.current();
                if (next == screen) {
                    return;
                }
            }
            screen = next;
        }
    }

    private static String name(Activity activity) {
        return activity.getClass().getSimpleName();
    }

    private static void show(Activity activity, int shot) throws Exception {
        System.out.println("Screen: " + activity.getClass().getName());
        System.out.println("  texts: " + AppHost.visibleTexts(activity.getWindow().getDecorView()));
        System.out.println("  screenshot: " + AppHost.screenshot(activity.getWindow().getDecorView(),
                String.format("%02d-%s", shot, name(activity))));
    }
}
