package co.velrezo.mobile;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import co.velrezo.cms_common.logcat.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Updates the app from the dispatch company's own server. The version file (e.g.
 * .../CmsAndroidLatestVersion.txt) holds the latest version name on its first line; the package
 * sits beside it under the same name with ".apk" (.../CmsAndroidLatestVersion.apk). When that
 * version is newer than the installed one, the package is downloaded into the cache and handed to
 * the system installer, which asks the user to confirm.
 *
 * Whether an old version may keep running is the server's word (PDAOldVersionsCompatible, kept
 * by CMSPreferencesUtil); the latest version found by the last check is kept here.
 */
public class CMSUpdaterHelper {

    private static final String TAG = "CMSUpdaterHelper";

    private static final String PREFERENCES = "CMSUpdater";
    private static final String KEY_LATEST_VERSION = "latestVersion";
    private static final String PACKAGE_EXTENSION = ".apk";
    private static final String PACKAGE_MIME_TYPE = "application/vnd.android.package-archive";
    private static final String UPDATE_DIRECTORY = "updates";
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;

    private static final AtomicBoolean updateRunning = new AtomicBoolean(false);

    private CMSUpdaterHelper() {
    }

    /**
     * False when the server does not allow old versions and the last check found a newer version
     * than the installed one; notifyUser then also tells the user to update. May be called off the
     * UI thread.
     */
    public static boolean isNewVersionCompatible(Context context, boolean notifyUser) {
        if (CMSPreferencesUtil.getInstance(context).getPDAOldVersionCompatible()) {
            return true;
        }

        String latestVersion = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY_LATEST_VERSION, "");
        String installedVersion = getInstalledVersion(context);
        if (TextUtils.isEmpty(latestVersion) || compareVersions(latestVersion, installedVersion) <= 0) {
            return true;
        }

        Log.w(TAG, "Version " + installedVersion + " is no longer supported, latest is " + latestVersion);
        if (notifyUser) {
            showToast(context, "Version " + latestVersion + " is required. Please update the application.");
        }
        return false;
    }

    /**
     * Checks versionFileUrl for a newer version on a worker thread and installs it. Returns false
     * only when an update is already running. automatic is true for the dashboard's periodic
     * check, which stays quiet unless an update is found; a manual check reports every outcome.
     */
    public static boolean updateProcessLauncher(Context context, final String versionFileUrl,
                                                final boolean oldVersionCompatible, final boolean automatic) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

        if (TextUtils.isEmpty(versionFileUrl)) {
            Log.w(TAG, "updateProcessLauncher >> no update address.");
            if (!automatic) {
                showToast(appContext, "No update address is known yet. Please log in first.");
            }
            return true;
        }

        if (!updateRunning.compareAndSet(false, true)) {
            Log.w(TAG, "updateProcessLauncher >> an update is already running.");
            return false;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    update(appContext, versionFileUrl, oldVersionCompatible, automatic);
                } catch (Exception e) {
                    Log.e(TAG, "update >> " + versionFileUrl, e);
                    if (!automatic) {
                        showToast(appContext, "Update check failed: " + e.getMessage());
                    }
                } finally {
                    updateRunning.set(false);
                }
            }
        }, "CMSUpdater").start();

        return true;
    }

    private static void update(Context context, String versionFileUrl, boolean oldVersionCompatible,
                               boolean automatic) throws IOException {
        URL versionUrl = new URL(versionFileUrl);
        String latestVersion = readVersion(versionUrl);
        String installedVersion = getInstalledVersion(context);
        Log.i(TAG, "Installed version " + installedVersion + ", latest version " + latestVersion);

        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(KEY_LATEST_VERSION, latestVersion).apply();

        if (compareVersions(latestVersion, installedVersion) <= 0) {
            if (!automatic) {
                showToast(context, "The application is up to date (version " + installedVersion + ").");
            }
            return;
        }

        showToast(context, (oldVersionCompatible ? "Version " + latestVersion + " is available."
                : "Version " + latestVersion + " is required.") + " Downloading...");

        URL packageUrl = new URL(versionUrl, getPackageFileName(versionUrl));
        File directory = new File(context.getCacheDir(), UPDATE_DIRECTORY);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }
        File packageFile = new File(directory, getPackageFileName(versionUrl));
        download(packageUrl, packageFile);

        install(context, packageFile);
    }

    /**
     * The first non-empty line of the version file, trimmed.
     */
    private static String readVersion(URL versionUrl) throws IOException {
        HttpURLConnection connection = open(versionUrl);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            in.close();
            for (String line : new String(out.toByteArray(), StandardCharsets.UTF_8).split("\\r?\\n")) {
                if (line.trim().length() > 0) {
                    return line.trim();
                }
            }
            throw new IOException("The version file is empty: " + versionUrl);
        } finally {
            connection.disconnect();
        }
    }

    private static void download(URL packageUrl, File packageFile) throws IOException {
        Log.i(TAG, "Downloading " + packageUrl + " to " + packageFile);
        File partFile = new File(packageFile.getPath() + ".part");
        HttpURLConnection connection = open(packageUrl);
        try {
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                copy(in, out);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
        if (packageFile.exists() && !packageFile.delete()) {
            throw new IOException("Unable to replace " + packageFile);
        }
        if (!partFile.renameTo(packageFile)) {
            throw new IOException("Unable to rename " + partFile);
        }
    }

    /**
     * Hands the package to the system installer through this app's FileProvider
     * (authority "&lt;package&gt;.fileprovider").
     */
    private static void install(Context context, File packageFile) {
        try {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", packageFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, PACKAGE_MIME_TYPE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
            Log.i(TAG, "Installer started for " + packageFile);
        } catch (IllegalArgumentException | ActivityNotFoundException e) {
            Log.e(TAG, "install >> " + e.getMessage());
            showToast(context, "Unable to start the installer.");
        }
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setUseCaches(false);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * The version file's name with ".apk" in place of its extension.
     */
    private static String getPackageFileName(URL versionUrl) {
        String path = versionUrl.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return name + PACKAGE_EXTENSION;
    }

    private static String getInstalledVersion(Context context) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "0" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getInstalledVersion >> " + e.getMessage());
            return "0";
        }
    }

    /**
     * Compares the numbers of two version names part by part, so "1.10.0" is newer than "1.9"
     * and "2.0" equals "2.0.0". Positive when a is newer.
     */
    private static int compareVersions(String a, String b) {
        String[] partsA = a.replaceAll("^[^0-9]+", "").split("[^0-9]+");
        String[] partsB = b.replaceAll("^[^0-9]+", "").split("[^0-9]+");
        int length = Math.max(partsA.length, partsB.length);
        for (int i = 0; i < length; i++) {
            long partA = i < partsA.length ? toNumber(partsA[i]) : 0;
            long partB = i < partsB.length ? toNumber(partsB[i]) : 0;
            if (partA != partB) {
                return partA > partB ? 1 : -1;
            }
        }
        return 0;
    }

    private static long toNumber(String part) {
        try {
            return part.isEmpty() ? 0 : Long.parseLong(part);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void showToast(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
