package co.velrezo.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import co.velrezo.mobile.activities.SplashScreen;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
    private int toasts;
    private View shownOverlay;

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
                act(line.trim().split("\\s+", 3), line.trim());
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
                if (screen instanceof SplashScreen && ((TextView) dialog.findViewById(android.R.id.message)).getText()
                        .toString().equals(screen.getString(R.string.msg_permission_disclousre))) {
                    // The permission disclosure: the driver reads it and agrees. A forced update waits for the driver.
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    continue;
                }
            }
            View overlay = host.overlay();
            if (overlay != null && overlay != shownOverlay) {
                System.out.println("Over other apps:");
                show(overlay, "overlay");
            }
            shownOverlay = overlay;
            List<Toast> shownToasts = shadowOf(host.app).getShownToasts();
            for (; toasts < shownToasts.size(); toasts++) {
                System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(shownToasts.get(toasts)), "text"));
            }
            if (next == null) {
                return;
            }
        }
    }

    /** One action of the driver on the screen shown (or on the dialog over it). */
    private void act(String[] words, String line) throws Exception {
        Activity screen = host.current();
        switch (words[0]) {
            case "type":
                View field = find(screen, words[1]);
                String text = words.length > 2 ? words[2] : "";
                if (field == null) {
                    // no view has that id: the field whose hint the rest of the line begins with
                    String rest = line.substring(line.indexOf(' ') + 1);
                    field = byHint(AppHost.shownDialog() != null ? AppHost.shownDialog().getWindow().getDecorView()
                            : screen.getWindow().getDecorView(), rest);
                    if (field == null) {
                        throw new IllegalArgumentException("no view or hint " + rest);
                    }
                    text = rest.substring(((TextView) field).getHint().length()).trim();
                }
                ((TextView) field).setText(text);
                break;
            case "setting":
                // a settings entry by its title, tapped in the screen's list
                ListView entries = ((android.preference.PreferenceActivity) screen).getListView();
                String title = line.substring(line.indexOf(' ') + 1);
                for (int i = 0; i < entries.getAdapter().getCount(); i++) {
                    Object entry = entries.getAdapter().getItem(i);
                    if (entry instanceof Preference && title.equals(String.valueOf(((Preference) entry).getTitle()))) {
                        entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, i);
                        return;
                    }
                }
                throw new IllegalArgumentException("no setting " + title);
            case "stroke":
                // a finger drawn across the middle of the view, left to right
                View pad = view(screen, words[1]);
                long down = android.os.SystemClock.uptimeMillis();
                for (int step = 0; step <= 10; step++) {
                    touch(pad, step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, down, down + 20 * step,
                            pad.getWidth() * (0.1f + 0.08f * step), pad.getHeight() * (0.5f + (step % 2 == 0 ? 0.1f : -0.1f)));
                }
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
                if (words[2].contains("/")) {
                    // a month-and-year picker: each wheel turned, as a finger does, to the value that
                    // shows the given number; the picker stays open for `dialog yes|no`
                    List<NumberPicker> wheels = new ArrayList<>();
                    for (View view : shownViews(AppHost.shownDialog().getWindow().getDecorView())) {
                        if (view instanceof NumberPicker) {
                            wheels.add((NumberPicker) view);
                        }
                    }
                    String[] numbers = words[2].split("/");
                    for (int i = 0; i < numbers.length; i++) {
                        NumberPicker wheel = wheels.get(i);
                        for (int value = wheel.getMinValue(); value <= wheel.getMaxValue(); value++) {
                            String shows = wheel.getDisplayedValues() != null ? wheel.getDisplayedValues()[value - wheel.getMinValue()] : String.valueOf(value);
                            if (shows.split(" ")[0].equals(numbers[i])) {
                                ReflectionHelpers.callInstanceMethod(NumberPicker.class, wheel, "setValueInternal",
                                        ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
                            }
                        }
                    }
                    break;
                }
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
                Dialog shownNow = AppHost.shownDialog();
                if (!(shownNow instanceof AlertDialog)) {
                    // another kind of dialog (a picker): the button that reads OK or Cancel
                    ArrayList<View> buttons = new ArrayList<>();
                    shownNow.getWindow().getDecorView().findViewsWithText(buttons,
                            screen.getString("no".equals(words[1]) ? android.R.string.cancel : android.R.string.ok), View.FIND_VIEWS_WITH_TEXT);
                    buttons.get(0).performClick();
                } else if (words[1].matches("\\d+")) {
                    // an item of the dialog's list, by its position
                    AlertDialog alert = (AlertDialog) shownNow;
                    int item = Integer.parseInt(words[1]);
                    alert.getListView().performItemClick(alert.getListView().getAdapter().getView(item, null, alert.getListView()), item, item);
                } else {
                    ((AlertDialog) shownNow).getButton("no".equals(words[1]) ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
                }
                shownDialog = null;
                break;
            case "boot":
                // the device has restarted: the system tells the app's receivers that it has booted
                host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.app.getPackageName()));
                break;
            case "bubble":
                // a finger on the window the app shows over other apps (the chat head)
                View bubble = host.overlay();
                long touched = android.os.SystemClock.uptimeMillis();
                for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    touch(bubble, action, touched, touched, bubble.getWidth() / 2f, bubble.getHeight() / 2f);
                }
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
            case "nfc":
                // a contactless card held to the device's reader; "nfc lost": one taken away before it answers
                host.tap(ContactlessCard.tag("lost".equals(words[1]) ? null : words[1], words.length > 2 ? words[2] : ""));
                break;
            case "show":
                show(screen);
                break;
            default:
                System.out.println("  actions: type ID|HINT TEXT | click ID | choose LIST POSITION | hold LIST POSITION | date ID DAYS | menu ID"
                        + " | setting TITLE | stroke ID | dialog yes|no|POSITION | boot | bubble | nfc NUMBER MMYY|lost | back | location LAT LON | wait SECONDS | show");
        }
    }

    private View view(Activity screen, String name) {
        View view = find(screen, name);
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " on " + screen.getClass().getSimpleName());
        }
        return view;
    }

    /** The view with that id on the dialog shown, else on the screen; the app's ids first, then Android's. */
    private View find(Activity screen, String name) {
        int id = id(name);
        id = id != 0 ? id : host.app.getResources().getIdentifier(name, "id", "android");
        Dialog dialog = AppHost.shownDialog();
        View view = id == 0 || dialog == null ? null : dialog.findViewById(id);
        return view != null || id == 0 ? view : screen.findViewById(id);
    }

    /** The views of a tree that are shown (none under a hidden one), in the tree's order. */
    private static List<View> shownViews(View root) {
        List<View> views = new ArrayList<>();
        if (root.getVisibility() == View.VISIBLE) {
            views.add(root);
            for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
                views.addAll(shownViews(((ViewGroup) root).getChildAt(i)));
            }
        }
        return views;
    }

    /** The shown text field whose hint the text begins with (a hint may have spaces). */
    private static TextView byHint(View root, String text) {
        for (View view : shownViews(root)) {
            CharSequence hint = view instanceof TextView ? ((TextView) view).getHint() : null;
            if (hint != null && hint.length() > 0 && text.startsWith(hint + " ")) {
                return (TextView) view;
            }
        }
        return null;
    }

    /** One touch event of a finger on the view, at x, y within it. */
    private static void touch(View view, int action, long down, long at, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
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
