/*
 * Copies every log call to logcat and, once initialized, to a rolling text file. Each e/d/i/w/v
 * call forwards to android.util.Log. If the level passes the threshold, it also appends a
 * tab-separated line to a shared in-memory buffer. Once the buffer grows past the cache size,
 * flush hands its contents to a background thread, which appends them to the active file and, when
 * that file is too large, renames it with a timestamp and prunes the oldest files. init must run
 * first with a Context: it picks the app's external files directory when external storage is
 * mounted writable with enough space, and otherwise an internal cms_logs folder; close flushes,
 * waits for pending writes and stops file logging.
 */
package co.velrezo.cms_common.logcat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class Log {
    public static final String TAG = "Log";
    /**
     * Free space must be strictly more than this many megabytes, as computed by the space helpers,
     * for a location to be used, so exactly 10 is rejected.
     */
    private static final int MINIMUM_SPACE_REQUIRED = 10;

    private static Context context;
    private static boolean isInitialized;
    private static boolean isMediaReady;
    private static String filename = "CMSMobile";
    private static String extension = ".log";
    private static String folderPath;
    /**
     * True while a background write is in progress; flush refuses to start a second writer, so
     * text appended meanwhile stays buffered until a later flush.
     */
    private static boolean flashing;
    /**
     * Measured in buffered characters, not bytes: appendLog triggers a flush once the buffer
     * length exceeds 1024.
     */
    private static int flushingCacheSize = 1024;
    /**
     * Checked only before each write, so the active file can grow past this by one flushed chunk
     * before it is rolled.
     */
    private static int rolloverFileSize = 1024 * 1000; // 1 MB
    /**
     * After a rollover, regular files in the folder beyond this count are deleted, oldest names
     * first.
     */
    private static int totalRolloverFiles = 6;

    public static boolean isFlashing() {
        return flashing;
    }

    /**
     * Compared by enum ordinal in appendLog; entries whose level ordinal is lower are kept out of
     * the file but still go to logcat.
     */
    private static LogcatLogLevel level;

    private static BroadcastReceiver mediaBroadcastReceiver;
    /**
     * Pending file output; flush clears it, and it is guarded by logsListLock.
     */
    private static StringBuffer logsList;
    /**
     * The fixed-width fields make timestamped rollover names sort chronologically as plain
     * strings, which deleteOldRollingLogFile relies on.
     */
    private static SimpleDateFormat logFileFormater = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss_SSS", Locale.getDefault());
    private static SimpleDateFormat logTimeFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

    private static Object logsListLock = new Object();


    /**
     * Enum valueOf throws IllegalArgumentException for a name that does not match a constant
     * exactly.
     */
    public static void setLevel(String levelStr) {
        level = LogcatLogLevel.valueOf(levelStr);
    }

    public static void setLevel(LogcatLogLevel level) {
        Log.level = level;
    }

    public static synchronized boolean init(Context context, String levelStr) {
        // The level name is resolved before any state changes, so an unknown name throws and
        // leaves the logger untouched.
        return Log.init(context, LogcatLogLevel.valueOf(levelStr));
    }

    private static synchronized boolean init(Context context, LogcatLogLevel level) {
        Log.context = context;
        Log.level = level;
        return Log.init();
    }

    // Returns true only when logging was activated on internal storage.
    private static synchronized boolean init() {
        if (!isInitialized) {
            String state = Environment.getExternalStorageState();
            boolean mExternalStorageAvailable = false;
            boolean mExternalStorageWriteable = false;
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
            } else {
                // Something else is wrong. It may be one of many other states, but all we need
                //  to know is we can neither read nor write
                mExternalStorageAvailable = mExternalStorageWriteable = false;
            }

            if (mExternalStorageAvailable == true && mExternalStorageWriteable == true) {
                android.util.Log.e(TAG, "External Storage available for log.");
                folderPath = getApplicationDataPath();
                android.util.Log.d(TAG, "Custom logging path : " + folderPath);
                long availableSpace = getAvailableSpaceInMB();
                android.util.Log.d(TAG, "External Storage Available : " + availableSpace);

                // The media receiver is registered only on this path; init then skips the internal
                // branch and still returns false.
                if (availableSpace > MINIMUM_SPACE_REQUIRED) {
                    registerReceiverForMedia();
                    isInitialized = true;
                    isMediaReady = true;
                    logsList = new StringBuffer();
                } else {
                    android.util.Log.e(TAG, "Low space in External Storage  : " + availableSpace + ", custom cms logging is not activated.");
                }
            }

            // Reached both when external storage is unusable and when it had too little space; the
            // folder is created before measuring, and the space is read for the data partition as
            // a whole.
            if (!isInitialized) {
                android.util.Log.e(TAG, "Checking for internal storage availability for log.");
                folderPath = context.getFilesDir().getPath() + "/cms_logs";
                File folder = new File(folderPath);
                if (!folder.exists()) {
                    android.util.Log.d(TAG, "Creating Folder " + folder.getPath());
                    if (!folder.mkdirs()) {
                        android.util.Log.d(TAG, "Unable to create folder " + folder.getPath());
                    }
                }
                android.util.Log.d(TAG, "Custom logging path : " + folderPath);
                long availableSpace = getInternalAvailableSpaceInMB();
                android.util.Log.d(TAG, "Internal Storage Available : " + availableSpace);

                if (availableSpace > MINIMUM_SPACE_REQUIRED) {
                    isInitialized = true;
                    isMediaReady = true;
                    logsList = new StringBuffer();
                    return true;
                } else {
                    android.util.Log.e(TAG, "Low space in Internal Storage  : " + availableSpace + ", custom cms logging is not activated.");
                }
            }
        }
        return false;
    }

    public static String getLogDirectoryPath() {
        return folderPath;
    }

    public static String getZipDirectoryPath(){
        return folderPath + "/zip";
    }

    private static void registerReceiverForMedia() {
        // registering broadcast receiver for different external storage actions to prevent logging if external storage is not available
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        intentFilter.addAction(Intent.ACTION_MEDIA_NOFS);
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);

        mediaBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                android.util.Log.d(TAG, "Broadcast received of Action : " + action);
                // Any removal-type action pauses file logging: appendLog and flush return early,
                // so entries logged meanwhile reach only logcat while already buffered text waits.
                if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL) || action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT) ||
                        action.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED)
                        || action.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTABLE) ||
                        action.equalsIgnoreCase(Intent.ACTION_MEDIA_SHARED) ||
                        action.equalsIgnoreCase(Intent.ACTION_MEDIA_NOFS)) {
                    isMediaReady = false;
                } else {
                    // A mount event re-runs init if file logging is not active, and otherwise just
                    // resumes it.
                    if (!isInitialized) {
                        Log.init();
                    } else {
                        isMediaReady = true;
                    }
                }
            }
        };
        android.util.Log.d(TAG, "Registering Broadcast receiver.");
        // Media broadcasts carry a file: URI, and a filter without a data scheme does not match
        // intents that have data, so without this the receiver would never fire.
        intentFilter.addDataScheme("file");
        context.registerReceiver(mediaBroadcastReceiver, intentFilter);
    }

    private static void unregisterReceiverForMedia() {
        if(mediaBroadcastReceiver != null) {
            context.unregisterReceiver(mediaBroadcastReceiver);
            mediaBroadcastReceiver = null;
        }
    }

    private static String prepareLog(String tag, String s, String level) {

        // Produces the level name, timestamp, tag and message separated by tabs and ending in a
        // newline.
        return level + "\t" + logTimeFormater.format(new Date()) + "\t" + tag + "\t" + s + "\n";
    }

    private static synchronized void appendLog(String tag, String s, LogcatLogLevel level) {
        // For example, if the threshold's ordinal is 2, levels with ordinals 0 and 1 are skipped.
        if (!isInitialized || !isMediaReady || level.ordinal() < Log.level.ordinal()) return;
        final String log = prepareLog(tag, s, level.name());
        synchronized (logsListLock) {
            logsList.append(log);
            // Skipping while a write runs lets the buffer grow past the cache size; the first
            // append after the writer finishes triggers the next flush.
            if (logsList.length() > flushingCacheSize && !flashing) {
                Log.flush();
            }
        }
    }

    public static synchronized void flush() {
        if (!isInitialized || !isMediaReady) return;
        synchronized (logsListLock) {
            if (flashing) return;
            flashing = true;
            // Snapshotting and clearing under the lock sends appends from other threads into an
            // empty buffer, so nothing is written twice.
            final String log = logsList.toString();
            logsList.delete(0, logsList.length());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.saveLogToFile(log);
                    // Cleared only after the file write returns, which is the state close polls
                    // through isFlashing.
                    flashing = false;
                }
            }, "log_flush").start();
        }
    }

    public static int e(String tag, String s) {
        appendLog(tag, s, LogcatLogLevel.E);
        return android.util.Log.e(tag, s);
    }

    public static int e(String tag, String s, Throwable throwable) {
        // The detail adds the current thread, the throwable's toString and its full stack trace to
        // the single file entry.
        appendLog(tag, s + " >> " + getDetailMessage(throwable), LogcatLogLevel.E);
        return android.util.Log.e(tag, s, throwable);
    }

    public static int d(String tag, String s) {
        appendLog(tag, s, LogcatLogLevel.D);
        return android.util.Log.d(tag, s);
    }

    public static int i(String tag, String s) {
        appendLog(tag, s, LogcatLogLevel.I);
        return android.util.Log.i(tag, s);
    }

    public static int w(String tag, String s) {
        appendLog(tag, s, LogcatLogLevel.W);
        return android.util.Log.w(tag, s);
    }

    public static int w(String tag, String s, Throwable throwable) {
        appendLog(tag, s + " >> " + getDetailMessage(throwable), LogcatLogLevel.W);
        return android.util.Log.w(tag, s, throwable);
    }

    private static String getDetailMessage(Throwable throwable) {
        return "Thread: " + Thread.currentThread() + ", Exception: " + throwable.toString() +
                ", StackTrace: "
                + android.util.Log.getStackTraceString(throwable);
    }

    public static int v(String tag, String s) {
        appendLog(tag, s, LogcatLogLevel.V);
        return android.util.Log.v(tag, s);
    }

    private static void saveLogToFile(String log) {
        try {
            File logFile = new File(folderPath, filename + extension);
            // After a successful rename this File still names the original path, so the exists
            // check below creates a fresh empty active file.
            if (logFile.exists() && logFile.length() > rolloverFileSize) {
                rollingLogFile(logFile);
            }
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    android.util.Log.e(TAG, e.toString());
                }
            }
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(logFile, true));
            bufferedWriter.append(log);
            // Each flushed chunk already ends with a newline, so this leaves an empty line between
            // chunks.
            bufferedWriter.newLine();
            bufferedWriter.close();
        } catch (IOException e) {
            android.util.Log.e(TAG, e.toString());
        }
    }


    private static void rollingLogFile(File logFile) {
        try {

            // The rolled file takes a name like CMSMobile-<timestamp>.log in the same folder.
            File newFile = new File(logFile.getParent(), getFileNameWithDate(filename, extension));

            if (logFile.renameTo(newFile)) {
                logFile = new File(folderPath, filename + extension);
            } else {
                android.util.Log.e(TAG, "unable to rename file from (" + logFile.getPath() + ") to (" + newFile.getPath() + ")");
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Unable to rolling log file, ERROR MSG : " + e.toString());
        }
        // Pruning runs even when the rename failed.
        deleteOldRollingLogFile();
    }

    private static void deleteOldRollingLogFile() {
        try {
            File folder = new File(folderPath);
            FileFilter fileFilter = new FileFilter() {
                public boolean accept(File file) {
                    // Directories such as zip are excluded, but any other regular file in the
                    // folder counts toward the limit.
                    if (file.isFile()) {
                        return true;
                    }
                    return false;
                }
            };
            File[] listOfFiles = folder.listFiles(fileFilter);
            int n = listOfFiles.length;
            if (n > totalRolloverFiles) {
                Arrays.sort(listOfFiles, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        // Because '-' sorts before '.', rolled names come before CMSMobile.log,
                        // and the earliest timestamps come first.
                        return f1.getName().compareTo(f2.getName());
                    }
                });
                // For example, 8 files with a limit of 6 deletes the first 2 in name order.
                int numberOfFile = n - totalRolloverFiles;
                for (int i = 0; i < numberOfFile; i++) {
                    android.util.Log.w(TAG, "deleting log files : " + listOfFiles[i].getName());
                    File file = listOfFiles[i];
                    file.delete();
                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Unable to delete log files, ERROR MSG : " + e.toString());
        }
    }

    private static String getFileNameWithDate(String filename, String extension) {
        return filename + "-" + logFileFormater.format(new Date()) + extension;
    }

    private static String getApplicationDataPath() {
        // Used only when external storage is mounted writable.
        File folder = context.getExternalFilesDir(null);
        if (!folder.exists()) {
            android.util.Log.d(TAG, "Creating Folder " + folder.getPath());
            if (!folder.mkdirs()) {
                android.util.Log.d(TAG, "Unable to create folder " + folder.getPath());
            }
        }
        return folder.getAbsolutePath();
    }

    @SuppressWarnings("deprecation")
    private static long getAvailableSpaceInMB() {
        final long SIZE_KB = 1024;
        long availableSpace = -1L;
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Casting each factor to long before multiplying avoids int overflow; for example, 5,000
        // blocks of 4,096 bytes give 20,480,000 bytes, which integer division turns into 19 MB.
        availableSpace = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        return availableSpace / (SIZE_KB * SIZE_KB);
    }

    @SuppressWarnings("deprecation")
    private static long getInternalAvailableSpaceInMB() {
        final long SIZE_KB = 1024;
        long availableSpace = -1L;
        // Same computation as the external variant, but for the data partition that holds the
        // app's files directory.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        availableSpace = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        return availableSpace / (SIZE_KB * SIZE_KB);
    }

    public static synchronized void close() {
        if (isInitialized) {
            android.util.Log.e(TAG, "Log is closing");
            try {
                flush();
                // Gives the background writer time to finish; the loop below adds up to three more
                // flush-and-wait rounds, so close can block for about two seconds.
                Thread.sleep(500);
                int count = 0;
                // Text appended while an earlier write ran goes out once that write ends.
                while ((Log.isFlashing() || (isMediaReady && logsList.length() > 0)) && count < 3) {
                    flush();
                    Thread.sleep(500);
                    count++;
                }
                if (Log.isFlashing()) {
                    android.util.Log.e(TAG, "Log flush is not completed.");
                } else {
                    android.util.Log.e(TAG, "Log flush is completed.");
                }

            } catch (InterruptedException e) {
                android.util.Log.e(TAG, e.toString());
            }
            // With both flags cleared, later logging calls and flushes write nothing to file until
            // init runs again.
            isInitialized = false;
            isMediaReady = false;
            // Has an effect only when the external-storage path registered the receiver.
            unregisterReceiverForMedia();
            android.util.Log.e(TAG, "Log is closed.");
        }
    }
}
