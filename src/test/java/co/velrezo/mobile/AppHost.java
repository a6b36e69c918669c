package co.velrezo.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import co.velrezo.mobile.activities.CMSLoginActivity;
import co.velrezo.mobile.services.NetworkService;

import dispatch.DispatchServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The host's part of running the app under Robolectric, and no more: it starts the activities and
 * services the app asks for, binds NetworkService (the one service the screens bind), runs the
 * main looper, and grants the permissions a driver grants.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** The activity on top when each one was started, to hand a result back to. */
    private final Map<ActivityController<? extends Activity>, ActivityController<? extends Activity>> callers = new HashMap<>();

    public AppHost() {
        // BIND_AUTO_CREATE would create the service on the first bind; Robolectric needs the
        // binder before that bind, so the host creates the service up front.
        Service network = service(NetworkService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NetworkService.class), network.onBind(new Intent(app, NetworkService.class)));
        // The device plays the app's sounds: every sound it is given lasts an hour (Robolectric's player
        // doubles a looping sound's pending events at each restart, so a ringing offer must not restart).
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3600000, 0));
        // The device has an NFC reader, switched on; tap holds a card to it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    /** Holds a card to the NFC reader: the app reading cards gets its tag on a thread of the reader's, as from the system. */
    public void tap(Tag card) throws InterruptedException {
        if (!shadowOf(NfcAdapter.getDefaultAdapter(app)).isInReaderMode()) {
            System.out.println("  (no app is reading cards)");
        }
        Thread reader = new Thread(() -> shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(card), "nfc");
        reader.start();
        reader.join();
    }

    /**
     * Robolectric gives each test a new Application but keeps the classes' static state: the
     * settings singleton would still hold the previous test's preferences, the shared location
     * provider would still listen to the previous Application's location service, and the splash
     * screen would take the new process for one it had already shown its disclosure in.
     */
    public static void forgetSingletons() {
        co.velrezo.mobile.locationpoller.LocationPollerHelper.close();
        try {
            java.lang.reflect.Field instance = CMSPreferencesUtil.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            java.lang.reflect.Field shown = co.velrezo.mobile.activities.SplashScreen.class.getDeclaredField("IsInitialized");
            shown.setAccessible(true);
            shown.set(null, false);
            co.velrezo.mobile.locationpoller.LocationPollerHelper.close();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
    }

    /** Starts the launcher activity of the manifest. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ComponentName launcher = app.getPackageManager().resolveActivity(main, PackageManager.MATCH_ALL).getComponentInfo().getComponentName();
        return start(main.setComponent(launcher));
    }

    /** Starts an activity of the app; an intent for another app (browser, store, system settings) is only logged. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            System.out.println("  (outside the app: " + intent + (intent.getData() != null ? " " + intent.getData() : "") + ")");
            return null;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            int launchMode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
            for (ActivityController<? extends Activity> shown : activities) {
                // singleTask or REORDER_TO_FRONT: the live instance gets the intent; singleTop: only when it is on top.
                if (shown.get().getClass() == cls && !shown.get().isFinishing() && (launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                        || (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0
                        || launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && shown.get() == current())) {
                    shown.newIntent(intent);
                    return shown.get();
                }
            }
            ActivityController<? extends Activity> caller = null;
            for (ActivityController<? extends Activity> shown : activities) {
                caller = shown.get() == current() ? shown : caller;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            activities.add(controller);
            if (caller != null) {
                callers.put(controller, caller);
            }
            return controller.get();
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper, hands the result of a finished activity to the one that started it for
     * it, then destroys it as the system does, and starts the services the app asked for, until
     * nothing more is pending.
     */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        returnResults();
        for (ActivityController<? extends Activity> done : new ArrayList<>(activities)) {
            // one whose result is still to be handed back (it finished on a result) goes at the next idle
            if (done.get().isFinishing() && !callers.containsKey(done)) {
                activities.remove(done);
                done.close();
            }
        }
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            startService(started);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A stopped service ends, but for NetworkService, which the screens keep bound.
        List<String> stopped = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(intent.getComponent().getClassName());
        }
        services.entrySet().removeIf(e -> e.getKey() != NetworkService.class
                && (stopped.contains(e.getKey().getName()) || shadowOf(e.getValue()).isStoppedBySelf()) && destroy(e.getValue()));
    }

    private static boolean destroy(Service service) {
        service.onDestroy();
        return true;
    }

    /** The window the app shows over other apps (the chat-head bubble), if any. */
    public View overlay() {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return view;
            }
        }
        return null;
    }

    /**
     * Waits on the clock (real threads sleep) until the app starts one of its activities, then
     * starts it. A permission request on the way is granted, Bluetooth turned on and drawing over other
     * apps allowed when asked, as a driver does.
     */
    public Activity waitForActivity(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                grant(current(), next);
                continue;
            }
            if (next != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(next.getAction())) {
                // the system's "turn on Bluetooth?" dialog, allowed by the driver
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                shadowOf(current()).receiveResult(next, Activity.RESULT_OK, null);
                continue;
            }
            if (next != null && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(next.getAction())) {
                // the system's "display over other apps" screen, where the driver allows it
                ShadowSettings.setCanDrawOverlays(true);
                continue;
            }
            Activity started = next == null ? null : start(next);
            if (started != null) {
                return started;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /**
     * A finished activity started for a result hands it to the activity that started it, which then
     * resumes, unless the result finished it (a device resumes no finishing activity).
     */
    private void returnResults() {
        for (ActivityController<? extends Activity> done : new ArrayList<>(activities)) {
            ActivityController<? extends Activity> caller = done.get().isFinishing() ? callers.remove(done) : null;
            if (caller == null || caller.get().isFinishing()) {
                continue;
            }
            try {
                shadowOf(caller.get()).receiveResult(done.get().getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            } catch (RuntimeException notStartedForResult) {
                continue;
            }
            if (!caller.get().isFinishing()) {
                caller.pause().resume();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void grant(Activity activity, Intent request) {
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(app).grantPermissions(names);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    private void startService(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Points the app at the stand-in dispatch server, then logs the driver in on the login form and
     * takes the first vehicle offered; returns the main dashboard.
     */
    public Activity logIn(DispatchServer server, String callNo, String password) throws InterruptedException {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_network_port_key), String.valueOf(server.getPort())).commit();
        Activity login = start(new Intent(app, CMSLoginActivity.class));
        idle();
        ((TextView) login.findViewById(R.id.etxtCallNo)).setText(callNo);
        ((TextView) login.findViewById(R.id.etxtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        waitForActivity(20000);
        Activity vehicle = waitForActivity(10000);
        ListView vehicles = vehicle.findViewById(R.id.lvVehicles);
        for (long end = System.currentTimeMillis() + 10000; vehicles.getCount() == 0 && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(50);
        }
        vehicles.setItemChecked(0, true);
        vehicle.findViewById(R.id.btnVehicle).performClick();
        return waitForActivity(10000);
    }

    /** Runs the main looper (real threads go on) until the condition holds or the time is up. */
    public boolean waitUntil(java.util.function.BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + timeoutMillis; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** The newest activity that has not finished. */
    public Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isFinishing()) {
                return activities.get(i).get();
            }
        }
        return null;
    }

    /** The texts a user sees in a view tree: every shown TextView's text or hint. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The dialog on screen, if any. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Draws the view tree into a PNG (needs NATIVE graphics). */
    public static File screenshot(View root, String name) throws Exception {
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
