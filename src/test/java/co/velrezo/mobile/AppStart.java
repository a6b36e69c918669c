package co.velrezo.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.velrezo.mobile.activities.SplashScreen;

import java.io.BufferedReader;
import java.io.InputStreamReader;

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
 * screenshot under target/screens. The permission disclosure is answered as a driver would. Then
 * it reads the driver's actions, one a line, from standard input (see README), until it ends.
 * Run: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TestCMSApplication.class)
public class AppStart {
    private AppHost host;
    private Activity shown;
    private Dialog shownDialog;
    private int shot;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        host = new AppHost();
        host.launch();
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Maven's exec does not pass the end of the input on, so "quit" ends the run too.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            System.out.println("> " + line);
            try {
                act(line.trim().split("\\s+", 3));
            } catch (RuntimeException e) {
                System.out.println("  could not: " + e);
            }
            settle();
        }
    }

    /** Follows the app from screen to screen until it rests, showing each screen and dialog. */
    private void settle() throws Exception {
        while (true) {
            Activity next = host.waitForActivity(shown == null ? 0 : 3000);
            Activity screen = next != null ? next : host.current();
            if (screen != shown) {
                shown = screen;
                show(screen);
            }
            Dialog dialog = AppHost.shownDialog();
            if (dialog != null && dialog != shownDialog) {
                shownDialog = dialog;
                System.out.println("Dialog:");
                show(dialog.getWindow().getDecorView(), "dialog");
                if (screen instanceof SplashScreen) {
                    // The permission disclosure: the driver reads it and agrees.
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    continue;
                }
            }
            if (next == null) {
                return;
            }
        }
    }

    /** One action of the driver on the screen shown. */
    private void act(String[] words) throws Exception {
        Activity screen = host.current();
        switch (words[0]) {
            case "type":
                ((TextView) view(screen, words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "click":
                view(screen, words[1]).performClick();
                break;
            case "choose":
                ListView list = (ListView) view(screen, words[1]);
                int position = Integer.parseInt(words[2]);
                list.setItemChecked(position, true);
                list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
                break;
            case "hold":
                ListView rows = (ListView) view(screen, words[1]);
                rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                rows.layout(0, 0, 480, 800);
                rows.getChildAt(Integer.parseInt(words[2]) - rows.getFirstVisiblePosition()).performLongClick();
                break;
            case "date":
                view(screen, words[1]).performClick();
                host.idle();
                java.util.Calendar day = java.util.Calendar.getInstance();
                day.add(java.util.Calendar.DAY_OF_MONTH, Integer.parseInt(words[2]));
                android.app.DatePickerDialog picker = (android.app.DatePickerDialog) AppHost.shownDialog();
                picker.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
                picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shownDialog = null;
                break;
            case "menu":
                shadowOf(screen).clickMenuItem(id(words[1]));
                break;
            case "dialog":
                ((AlertDialog) AppHost.shownDialog()).getButton("no".equals(words[1]) ? DialogInterface.BUTTON_NEGATIVE
                        : DialogInterface.BUTTON_POSITIVE).performClick();
                shownDialog = null;
                break;
            case "back":
                screen.onBackPressed();
                break;
            case "location":
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(words[1]));
                location.setLongitude(Double.parseDouble(words[2]));
                location.setAccuracy(5);
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(System.nanoTime());
                shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
                break;
            case "wait":
                for (long end = System.currentTimeMillis() + 1000 * Long.parseLong(words[1]), last = System.currentTimeMillis(), now; last < end; last = now) {
                    // the device's clock runs on with the real one, so the app's timers (offer timeouts, waiting) fire,
                    // and a screen the app starts meanwhile comes up at once
                    Thread.sleep(100);
                    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis((now = System.currentTimeMillis()) - last));
                    Activity next = host.waitForActivity(0);
                    if (next != null) {
                        show(shown = next);
                    }
                }
                break;
            case "show":
                show(screen);
                break;
            default:
                System.out.println("  actions: type ID TEXT | click ID | choose LIST POSITION | hold LIST POSITION | date ID DAYS | menu ID | dialog yes|no"
                        + " | back | location LAT LON | wait SECONDS | show");
        }
    }

    private View view(Activity screen, String name) {
        View view = screen.findViewById(id(name));
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " on " + screen.getClass().getSimpleName());
        }
        return view;
    }

    private int id(String name) {
        return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
    }

    private void show(Activity activity) throws Exception {
        System.out.println("Screen: " + activity.getClass().getName());
        show(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
    }

    private void show(View root, String name) throws Exception {
        host.idle();
        System.out.println("  texts: " + AppHost.visibleTexts(root));
        System.out.println("  screenshot: " + AppHost.screenshot(root, String.format("%02d-%s", ++shot, name)));
    }
}
