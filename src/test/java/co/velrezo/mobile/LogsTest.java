/*
 * Exercises the app's file log (Log) and data usage log (DataUsageLog) by writing through them and
 * reading the files back. Both logs are static, so every test closes the ones it uses before
 * initialising them again, and leftovers from an earlier test do not decide its outcome. Lines
 * reach the files only after a flush or close, so checks on written text either flush inside the
 * wait condition or close first and then read. The read helper treats a missing file as empty, so
 * a condition checked before the file exists is simply false.
 */
package co.velrezo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.PreferenceManager;

import co.velrezo.cms_common.logcat.DataUsageLog;
import co.velrezo.cms_common.logcat.Log;

import dispatch.DispatchServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The file log and the data usage log of sent and received frames. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    private final AppHost host = new AppHost();

    @Test
    public void aRunWithMonitoringAllowedLogsItsLinesFramesAndCrashes() throws Exception {
        // The sent/received data preference is committed before onCreate runs, so the data usage
        // log records the frames of the login below.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(host.app.getString(R.string.pref_sent_received_data_log_key), true).commit();
        // Both logs are closed first so that onCreate initialises them again for this test.
        Log.close();
        DataUsageLog.close();
        host.app.onCreate();
        DispatchServer server = new DispatchServer(0, DispatchServer.load(DispatchServer.DEFAULT_DATA));
        try {
            host.logIn(server, "102", "5678");
        } finally {
            // Stopping in finally means a failed login still leaves no server running.
            server.stop();
        }
        // The thread dies of an uncaught exception; the log is expected to hold a line naming the
        // thread "meter" and the exception.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("meter jammed");
        }, "meter");
        crash.start();
        crash.join();
        // Every poll flushes both logs and then checks all four texts, so the wait ends only once
        // the start-up line, the crash line and both frames are on disk, or fails after 10000.
        assertTrue(host.waitUntil(() -> {
            Log.flush();
            DataUsageLog.flushSendData();
            DataUsageLog.flushReceiveData();
            return read(Log.getLogDirectoryPath(), "CMSMobile.log").contains("CMS Mobile Application started.")
                    && read(Log.getLogDirectoryPath(), "CMSMobile.log").contains("Thread: meter, Exception: java.lang.IllegalStateException: meter jammed")
                    && read(DataUsageLog.getLogDirectoryPath(), "CMSMobileDataSend.send").contains("\"MSG_OC\":\"54\"")
                    && read(DataUsageLog.getLogDirectoryPath(), "CMSMobileDataReceive.receive").contains("Estate XY34 ZZZ");
        }, 10000));
    }

    @Test
    public void theFileLogKeepsOnlyLinesAtTheSetLevelOrAbove() throws Exception {
        Log.close();
        // At level W the debug line is dropped and the warning is kept; setLevel("E") then drops
        // the second warning.
        assertTrue(Log.init(host.app, "W"));
        Log.d("LevelTest", "detail dropped");
        Log.w("LevelTest", "warning kept");
        Log.setLevel("E");
        Log.w("LevelTest", "warning dropped");
        Log.e("LevelTest", "error kept");
        // The wait is on the last line written; the checks that follow read the file only after
        // that line is there.
        assertTrue(host.waitUntil(() -> {
            Log.flush();
            return read(Log.getLogDirectoryPath(), "CMSMobile.log").contains("error kept");
        }, 5000));
        String log = read(Log.getLogDirectoryPath(), "CMSMobile.log");
        assertTrue(log.contains("W\t") && log.contains("warning kept"));
        // Both lines that must not appear contain "dropped", so this one check covers both.
        assertFalse(log.contains("dropped"));
    }

    @Test
    public void theDataUsageLogRollsADayOldFileOverAndKeepsTheNewestFiles() throws Exception {
        DataUsageLog.close();
        // With 3 passed here, the listing checked at the end holds three send files: the two
        // newest dated ones and the live one.
        DataUsageLog.init(host.app, 3);
        File dir = new File(DataUsageLog.getLogDirectoryPath());
        write(dir, "CMSMobileDataSend-2000-01-01.send", "oldest");
        write(dir, "CMSMobileDataSend-2000-01-02.send", "older");
        File live = write(dir, "CMSMobileDataSend.send", "from the day before");
        // A live file last changed two days ago is older than a day, so the next write rolls it
        // over before appending.
        assertTrue(live.setLastModified(System.currentTimeMillis() - 2 * 86400000L));

        DataUsageLog.saveSendDataUsageLog("~~{\"MSG_OC\":\"25\"}^^");
        DataUsageLog.flushSendData();
        assertTrue(host.waitUntil(() -> read(dir.getPath(), "CMSMobileDataSend.send").contains("MSG_OC"), 5000));
        assertFalse(read(dir.getPath(), "CMSMobileDataSend.send").contains("from the day before"));
        String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(System.currentTimeMillis() - 86400000L);
        // The rolled file is expected to carry yesterday's date rather than its own modification
        // date, and keeps its text with the newline added by write.
        assertEquals("from the day before\n", read(dir.getPath(), "CMSMobileDataSend-" + yesterday + ".send"));
        String[] names = dir.list();
        Arrays.sort(names);
        // After sorting, "-" (0x2D) comes before "." (0x2E), so the dated files precede the live
        // one; 2000-01-01 is missing because it is the oldest of the four.
        assertEquals(Arrays.asList("CMSMobileDataSend-2000-01-02.send", "CMSMobileDataSend-" + yesterday + ".send",
                "CMSMobileDataSend.send"), Arrays.asList(names));
    }

    @Test
    public void closingDuringAWriteStillWritesWhatCameInMeanwhile() throws Exception {
        Log.close();
        DataUsageLog.close();
        assertTrue(Log.init(host.app, "I"));
        DataUsageLog.init(host.app, 3);
        // A line of 1000000 characters gives close a write still in progress, and the lines logged
        // right after it are still pending.
        String page = "x".repeat(1000000);
        Log.i("CloseTest", page); // starts a long write
        Log.i("CloseTest", "last line");
        Log.close();
        DataUsageLog.saveSendDataUsageLog(page);
        DataUsageLog.saveSendDataUsageLog("last frame");
        DataUsageLog.close();
        // The file is read straight after close with no wait, so close itself must have written
        // the lines that came in during the long write.
        assertTrue(read(Log.getLogDirectoryPath(), "CMSMobile.log").contains("last line"));
        assertTrue(read(DataUsageLog.getLogDirectoryPath(), "CMSMobileDataSend.send").contains("last frame"));
    }

    @Test
    public void logsMovedFromExternalToInternalStorageCloseAgain() throws Exception {
        Log.close();
        DataUsageLog.close();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The registered figures report free space on the external storage directory.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        Log.init(host.app, "W");
        DataUsageLog.init(host.app, 3);
        assertTrue(DataUsageLog.isInitialized());
        Log.close();
        DataUsageLog.close();
        // Once external storage is removed, init must succeed again, so the logs have to be
        // writable on internal storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(Log.init(host.app, "W"));
        assertTrue(DataUsageLog.init(host.app, 3));
        Log.close();
        DataUsageLog.close();
    }

    @Test
    public void theDataUsageReportListsEachFileOnce() throws Exception {
        DataUsageLog.close();
        DataUsageLog.init(host.app, 3);
        write(new File(DataUsageLog.getLogDirectoryPath()), "CMSMobileDataReceive.receive", "frame");
        // The second call must also return 1, so one listing does not add to the next.
        assertEquals(1, DataUsageLog.getSentReceivedDataList().size());
        assertEquals(1, DataUsageLog.getSentReceivedDataList().size());
    }

    private static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        // Files.write replaces any earlier file of that name, so each call starts the file afresh.
        Files.write(file.toPath(), (text + "\n").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(String dir, String name) {
        try {
            File file = new File(dir, name);
            // A missing file reads as an empty string, so contains() checks made before a file
            // appears return false instead of throwing.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
