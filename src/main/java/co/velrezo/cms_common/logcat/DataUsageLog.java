/*
 * Buffers outgoing and incoming data-usage log lines in memory and appends them to two files, one
 * ending ".send" and one ending ".receive". The files go in a folder under the app's external
 * files dir when that storage is mounted writable with over 20 MB free, and otherwise under
 * internal storage. Once a buffer passes 1024 characters, a background thread empties it into its
 * file, first renaming a file last written on an earlier day to a dated name and pruning old dated
 * files. A media broadcast receiver toggles a ready flag that gates all buffering and flushing.
 * init must run before logging, close drains the buffers and stops logging, and
 * getSentReceivedDataList pairs each receive file's size with the size of the send file from the
 * same day.
 */
package co.velrezo.cms_common.logcat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * All state is static, so the whole process shares a single logging session, set up by init and
 * ended by close.
 */
public class DataUsageLog {

    public final static String TAG = "DataUsageLog";

    /**
     * Guards logsSendList, so a flush's copy-and-clear of the buffer cannot interleave with an
     * append.
     */
    private static Object logsSendListLock;
    private static StringBuffer logsSendList;

    private static Object logsReceiveListLock ;
    private static StringBuffer logsReceiveList;

    /**
     * Buffer length in characters above which an append starts a flush.
     */
    private static int flushingCacheSize = 1024;
    /**
     * Set while a background thread writes the send buffer. It stops a second send flush from
     * starting until that write ends, while appends keep filling the buffer.
     */
    private static boolean flashingSend;
    private static boolean flashingReceive;
    private static boolean isInitialized;
    /**
     * Cleared by the media receiver when external storage goes away and set again when it is
     * mounted. While it is false, appends and flushes do nothing, so those lines are dropped
     * rather than buffered.
     */
    private static boolean isMediaReady;


    private static String dataSendFilename = "CMSMobileDataSend";
    private static String extensionSend = ".send";

    private static String dataReceiveFilename = "CMSMobileDataReceive";
    private static String extensionReceive = ".receive";

    private static int rolloverFileSize = 1024000; // approx 1Mb
    /**
     * Number of dated files of each kind kept after a rollover. init sets it to maxFile minus one,
     * so together with the live file, maxFile files remain.
     */
    private static int totalRolloverFiles = 3;

    private static String strDir = "/cms_data_usage_logs";

    private static String folderPath;

    /**
     * Compared as whole megabytes with a strict greater-than, so 20 MB free is not enough and 21
     * MB is.
     */
    private static final int MINIMUM_SPACE_REQUIRED = 20; // 20 MB

    /**
     * Formats the day used in rolled file names and returned in SentReceivedData.Date.
     */
    private static SimpleDateFormat logFileFormater = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Yields an eight-digit day key whose numeric order matches calendar order; it is used to pair
     * send files with receive files.
     */
    private static SimpleDateFormat logCompareFormater = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    /**
     * The single shared list returned by getSentReceivedDataList. It is cleared and refilled in
     * place, so callers holding it see later refills.
     */
    private static ArrayList<SentReceivedData> sentReceivedDataList = new ArrayList<>();

    private static Context context;
    private static BroadcastReceiver mediaBroadcastReceiver;

    static {
        logsSendListLock = new Object();
        logsReceiveListLock = new Object();
        sentReceivedDataList = new ArrayList<>();
    }

    /**
     * One row per receive file: a running number, the file's last-modified day, both file sizes in
     * bytes, and the numeric day key.
     */
    public static class SentReceivedData{
        public String SNo;
        public String Date;
        public double SentFileSizeInBytes;
        public double ReceivedFileSizeInBytes;
        public Long CompareDate;
    }

    /**
     * True while the send or the receive write is running.
     */
    public static boolean isFlashing(){
        return flashingSend || flashingReceive;
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Must be called before any logging, because init reads storage paths from the stored context.
     * maxFile is the total count of files of each kind; for example, 3 keeps two dated files plus
     * the live one.
     */
    public synchronized static boolean init(Context mContext, int maxFile){
        context = mContext;
        totalRolloverFiles = maxFile-1;
        return init();
    }

    /**
     * Does nothing once initialized. External storage is tried first and must be mounted writable.
     * If that fails or space is low, the internal files folder is used instead, and folderPath
     * holds whichever path was set last.
     */
    private synchronized static boolean init(){
        boolean initialized = false;
        if(!isInitialized) {
            String state = Environment.getExternalStorageState();
            boolean mExternalStorageAvailable = false;
            boolean mExternalStorageWriteable = false;
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                mExternalStorageAvailable = true;
            } else {
                // Something else is wrong. It may be one of many other states, but all we need
                //  to know is we can neither read nor write
                mExternalStorageAvailable = mExternalStorageWriteable = false;
            }

            if(mExternalStorageAvailable && mExternalStorageWriteable) {
                Log.e(TAG, "External Storage available for log.");
                folderPath = getApplicationDataPath();

                Log.d(TAG, "Custom logging path : " + folderPath);
                long availableSpace = getAvailableSpaceInMB();
                Log.d(TAG, "External Storage Available : "+ availableSpace + "MB");
                // Only this external branch registers the media receiver; the internal branch
                // below never does.
                if(availableSpace > MINIMUM_SPACE_REQUIRED){
                    registerReceiverForMedia();
                    isInitialized = true;
                    isMediaReady = true;
                    logsSendList = new StringBuffer();
                    logsReceiveList = new StringBuffer();
                }
                else
                    Log.e(TAG, "Low space in External Storage  : " + availableSpace + ", custom cms logging is not activated.");
            }

            // Also runs when external storage was writable but short of space, and then replaces
            // the external path.
            if(!isInitialized) {
                Log.e(TAG, "Checking for internal storage availability for log.");
                folderPath = context.getFilesDir().getPath() + strDir;
                File dir = new File(folderPath);

                if (!dir.exists()) {
                    Log.d(TAG, "Creating Folder " + dir.getPath());
                    if (!dir.mkdirs()) {
                        Log.d(TAG, "Unable to create folder " + dir.getPath());
                    }
                }

                Log.d(TAG, "Custom logging path : " + folderPath);
                long availableSpace = getInternalAvailableSpaceInMB();
                Log.d(TAG, "Internal Storage Available : " + availableSpace);
                if(availableSpace > MINIMUM_SPACE_REQUIRED){
                    isInitialized = true;
                    isMediaReady = true;
                    logsSendList = new StringBuffer();
                    logsReceiveList = new StringBuffer();
                    initialized = true;
                }
                else
                    Log.e(TAG, "Low space in Internal Storage  : " + availableSpace + ", custom cms logging is not activated.");
            }

        }
        return initialized;
    }

    public static String getLogDirectoryPath(){
        return folderPath;
    }

    /**
     * Path of a zip subfolder under the log folder; nothing here creates it.
     */
    public static String getZipDirectoryPath(){ return folderPath + "/zip"; }

    /**
     * Listens for storage media broadcasts on the context given to init.
     */
    private static void registerReceiverForMedia(){
        IntentFilter mediaFilter = new IntentFilter();

        mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        mediaFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_NOFS);
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);

        mediaBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d(TAG, "Broadcast received of Action : "+ action);

                // Every removal-type action marks the media not ready; the only other registered
                // action is MEDIA_MOUNTED.
                if(action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL) ||
                        action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT) ||
                        action.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED) ||
                        action.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTABLE) ||
                        action.equalsIgnoreCase(Intent.ACTION_MEDIA_SHARED) ||
                        action.equalsIgnoreCase(Intent.ACTION_MEDIA_NOFS)) {
                    isMediaReady = false;
                    // Logging is set not ready, unmounted or whatever.
                }
                else{
                    // On mount, a session that is not yet initialized retries init; an initialized
                    // one simply resumes.
                    if(!isInitialized)
                        init();
                    else
                        isMediaReady = true;
                }
            }

        };
        Log.d(TAG, "Registering Broadcast receiver.");

        // Media broadcasts carry a file: URI, so without this scheme the filter would match none
        // of them.
        mediaFilter.addDataScheme("file");
        context.registerReceiver(mediaBroadcastReceiver, mediaFilter);
    }

    /**
     * The null check covers the internal-storage case, where no receiver was registered. Clearing
     * the field makes a second call do nothing.
     */
    private static void unregisterReceiverForMedia(){
        if(mediaBroadcastReceiver != null) {
            context.unregisterReceiver(mediaBroadcastReceiver);
            mediaBroadcastReceiver = null;
        }
    }


    /**
     * Ends each message with a newline so that every call becomes its own line in the file.
     */
    private static String prepareLog(String message){
        StringBuilder sb = new StringBuilder();
        sb.append(message).append("\n");

        return sb.toString();
    }

    /**
     * Lines are discarded when logging is not initialized or the media is not ready. A flush
     * starts only when the buffer passes flushingCacheSize and no send flush is running; otherwise
     * the text waits for a later append or close.
     */
    private synchronized static void appendSendDataUsageLog(String logs) {
        if (isInitialized && isMediaReady) {
            String stringLog = prepareLog(logs);

            synchronized (logsSendListLock) {
                logsSendList.append(stringLog);

                if (logsSendList.length() > flushingCacheSize && !flashingSend) {
                    flushSendData();
                }
            }
        }
    }

    /**
     * Copies the buffer to a string and empties it while holding the lock, then writes the copy on
     * a new thread, so callers never wait on file I/O. That thread clears the flag after the
     * write, which lets the next flush start.
     */
    public synchronized static void flushSendData(){
        if (isInitialized && isMediaReady && !flashingSend){
            synchronized (logsSendListLock){
                flashingSend = true;
                Log.d(TAG, "flashingSend data usage logs starts.");
                final String log = logsSendList.toString();
                logsSendList.delete(0, logsSendList.length());

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        saveLogToSendDataUsageFile(log);
                        flashingSend = false;
                        Log.d(TAG, "flashingSend data usage logs completed.");
                    }
                }, "log_flush_send_data").start();
            }
        }
    }

    /**
     * Same flow as appendSendDataUsageLog, but using the receive buffer, lock and flag.
     */
    private synchronized static void appendReceiveDataUsageLog(String logs) {
        if (isInitialized && isMediaReady) {
            String stringLog = prepareLog(logs);

            synchronized (logsReceiveListLock) {
                logsReceiveList.append(stringLog);

                if (logsReceiveList.length() > flushingCacheSize && !flashingReceive) {
                    flushReceiveData();
                }
            }
        }
    }

    /**
     * Same flow as flushSendData, but for the receive buffer and the receive file.
     */
    public synchronized static void flushReceiveData(){
        if (isInitialized && isMediaReady && !flashingReceive){
            synchronized (logsReceiveListLock){
                flashingReceive = true;
                Log.d(TAG, "flashingReceive data usage logs starts.");
                final String log = logsReceiveList.toString();
                logsReceiveList.delete(0, logsReceiveList.length());

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        saveLogToReceiveDataUsageFile(log);
                        flashingReceive = false;
                        Log.d(TAG, "flashingReceive data usage logs completed.");
                    }
                }, "log_flush_receive_data").start();
            }
        }
    }

    /**
     * Public entry for outgoing lines; whether anything is written depends on the state checked in
     * appendSendDataUsageLog.
     */
    public static void saveSendDataUsageLog(String logs) {
        appendSendDataUsageLog(logs);
    }

    public static void saveReceiveDataUsageLog(String logs) {
        appendReceiveDataUsageLog(logs);
    }

    /**
     * Runs on the flush thread. A live file last written on an earlier day is renamed first, so
     * the append goes into a fresh file. The chunk already ends in a newline and newLine adds
     * another, so successive flushes are separated by a blank line. On an I/O error the error is
     * logged and the chunk is lost.
     */
    private static void saveLogToSendDataUsageFile(String log) {
        try {
            File file = new File(folderPath, dataSendFilename + extensionSend);

            if (file.exists()) {
                if (isOneDayOldDate(file.lastModified()))
                    rollingSendDataUsageLogFile(file);
            }
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
            BufferedWriter bWriter = new BufferedWriter(new FileWriter(file, true));
            // append and not overwrite
            bWriter.append(log);
            bWriter.newLine();

            bWriter.close();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Compares calendar-day keys rather than elapsed time. A file written just before midnight
     * counts as old a minute later, while one written early the same day does not. Any earlier day
     * gives a positive difference; a change of month or year only makes it larger.
     */
    private static boolean isOneDayOldDate(long date){
        int currentDate = date(new Date());
        int compareDate = date(new Date(date));
        Log.d(TAG, "Current Date: " + currentDate + " Compare Date: "+ compareDate);

        int check = currentDate - compareDate;
        return check >= 1;
    }

    /**
     * Builds a yyyyMMdd integer from the local-time getters: the year plus 1900, the month plus 1
     * because getMonth counts from zero, with month and day zero-padded. For example, month 3 and
     * day 7 append 0307 to the year.
     */
    private static int date(Date date){
        String currentDate, currentMonth, currentYear;

        currentYear = String.valueOf(date.getYear() + 1900);
        currentMonth = String.valueOf(date.getMonth() + 1);

        if(Integer.valueOf(currentMonth) < 10)
            currentMonth = "0" + currentMonth;

        currentDate = String.valueOf(date.getDate());
        if(Integer.valueOf(currentDate) < 10)
            currentDate = "0" + currentDate;

        String dateStr = currentYear + currentMonth + currentDate;

        return Integer.valueOf(dateStr);
    }

    /**
     * Receive-side twin of saveLogToSendDataUsageFile, with the same rollover and append steps.
     */
    private static void saveLogToReceiveDataUsageFile(String log) {

        try {
            File file = new File(folderPath, dataReceiveFilename + extensionReceive);

            if (file.exists()) {
                if (isOneDayOldDate(file.lastModified()))
                    rollingReceiveDataUsageLogFile(file);
            }
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
            BufferedWriter bWriter = new BufferedWriter(new FileWriter(file, true));
            // append and not overwrite
            bWriter.append(log);
            bWriter.newLine();

            bWriter.close();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Renames the live file to the name from getFileNameWithDate. If the rename fails, the file
     * keeps its name and is appended to again. Pruning runs either way.
     */
    private static void rollingSendDataUsageLogFile(File file) {
        try{
            File rollingFile = new File(file.getParent(), getFileNameWithDate(dataSendFilename, extensionSend));
            if (file.renameTo(rollingFile)) {
                File newFile = new File(folderPath, dataSendFilename + extensionSend);
            } else {
                Log.e(TAG, "unable to rename file from (" + file.getPath() + ") to (" + rollingFile.getPath() + ")");
            }
        }
        catch (Exception e){
            Log.e(TAG, "Unable to rolling log file, ERROR MSG : " + e.toString());
        }

        deleteOldRollingLogFile(extensionSend);
    }

    /**
     * Keeps at most totalRolloverFiles files with the given extension. Sorting by name puts dated
     * files oldest first, and the live name sorts after all of them because '-' precedes '.', so
     * the oldest are removed first. For example, with a limit of 2 and 4 files, the first 2 are
     * deleted.
     */
    private static void deleteOldRollingLogFile(final String extension){
        Log.w(TAG, "deleting log files start ");
        try{
            File directory = new File(getLogDirectoryPath());

            File[] files = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File dir){
                    return dir.isFile() && dir.getName().toLowerCase().endsWith(extension);
                }
            });

            int totalFiles = files.length;
            Log.w(TAG, "totalFiles: " + totalFiles);
            if(totalFiles > totalRolloverFiles){
                Arrays.sort(files, new Comparator<File>() {
                    public int compare(File file, File file2) {
                        return file.getName().compareTo(file2.getName());
                    }
                });

                for(int t = 0; t < (totalFiles - totalRolloverFiles); t++ ) {
                    Log.w(TAG, "deleting log files : " + files[t].getName());
                    files[t].delete();
                }
            }
        }
        catch (Exception e){
            Log.e(TAG, "Unable to delete log files, ERROR MSG : " + e.toString());
        }

    }

    /**
     * Receive-side twin of rollingSendDataUsageLogFile, pruning only ".receive" files.
     */
    private static void rollingReceiveDataUsageLogFile(File file) {
        try{
            File rollingFile = new File(file.getParent(), getFileNameWithDate(dataReceiveFilename, extensionReceive));
            if (file.renameTo(rollingFile)) {
                File newFile = new File(folderPath, dataReceiveFilename + extensionReceive);
            } else {
                Log.e(TAG, "unable to rename file from (" + file.getPath() + ") to (" + rollingFile.getPath() + ")");
            }
        }
        catch (Exception e){
            Log.e(TAG, "Unable to rolling log file, ERROR MSG : " + e.toString());
        }
        deleteOldRollingLogFile(extensionReceive);
    }

    /**
     * Dates the name one day before today. setDate rolls back across a month start, so a rollover
     * on the first of a month uses the last day of the previous month.
     */
    private static String getFileNameWithDate(String fileName, String ext){
        Date date = new Date();
        date.setDate(date.getDate()-1);
        String date_str = logFileFormater.format(date);

        return fileName + "-" + date_str + ext;
    }

    /**
     * Creates the folder if it is missing. A failed mkdirs is only logged, and the path is
     * returned anyway.
     */
    private static String getApplicationDataPath(){
        File extDir = new File(context.getExternalFilesDir(null).getAbsolutePath() + strDir);

        Log.d(TAG, " getApplicationDataPath() start.");

        if (!extDir.exists()) {
            Log.d(TAG, "Creating Folder " + extDir.getPath());
            if (!extDir.mkdirs()) {
                Log.d(TAG, "Unable to create folder " + extDir.getPath());
            }
        }

        return extDir.getAbsolutePath();
    }

    /**
     * Casts both factors to long before multiplying, so large volumes do not overflow int; for
     * example, 5,000,000 blocks of 4096 bytes is about 20 GB. The product is then divided by
     * 1,048,576 and truncated to whole MB. Measures the external storage root, not the log folder
     * itself.
     */
    private static long getAvailableSpaceInMB(){
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long availableSpace = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        return availableSpace/(1024 * 1024);
    }

    /**
     * Same arithmetic as getAvailableSpaceInMB, applied to the internal data partition.
     */
    private static long getInternalAvailableSpaceInMB(){
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long availableSpace = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        return availableSpace/(1024 * 1024);
    }

    /**
     * Starts both flushes and waits 500 ms, then repeats up to three more rounds while a write is
     * running or text remains buffered with the media ready, so it can block for about two
     * seconds. It proceeds even if a write is unfinished. Afterwards appends are ignored and the
     * media receiver is removed.
     */
    public synchronized static void close(){
        if(isInitialized){
            Log.e(TAG, "Log is closing");
            try {
                flushSendData();
                flushReceiveData();
                Thread.sleep(500L);
                int repeat = 0;
                // if data is flashing then wait for complete the process, and write what came in meanwhile. Try only 3 times
                while((isFlashing() || (isMediaReady && logsSendList.length() + logsReceiveList.length() > 0)) && repeat < 3) {
                    flushSendData();
                    flushReceiveData();
                    Thread.sleep(500L);
                    repeat++;
                }
                if(isFlashing()){
                    Log.e(TAG, "Log flush is not completed.");
                }
                else{
                    Log.e(TAG, "Log flush is completed.");
                }
            } catch (InterruptedException e) {
                Log.e(TAG, e.toString());
            }
            isInitialized = false;
            isMediaReady = false;
            unregisterReceiverForMedia();
            Log.e(TAG, "Log is closed.");
        }
    }

    /**
     * Returns the shared static list, refilled on each call only when logging is initialized. The
     * live ".receive" file is included alongside the dated ones.
     */
    public static ArrayList<SentReceivedData> getSentReceivedDataList(){
        // Only an initialized session rescans; otherwise the list from the previous scan is
        // returned unchanged.
        if (isInitialized) {
            Log.w(TAG, "getSentReceivedDataList() start ");
            sentReceivedDataList.clear();
            // Any exception stops the scan, and the rows added up to that point are kept.
            try{
                File directory = new File(getLogDirectoryPath());

                File[] files = directory.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File dir){
                        return dir.isFile() && dir.getName().toLowerCase().endsWith(extensionReceive);
                    }
                });

                int totalFiles = files.length;
                Log.w(TAG, "totalFiles: " + totalFiles);
                if(totalFiles > 0){
                    // Name order puts dated receive files oldest first and the live file last,
                    // which sets the running numbers.
                    Arrays.sort(files, new Comparator<File>() {
                        public int compare(File file, File file2) {
                            return file.getName().compareTo(file2.getName());
                        }
                    });

                    int sNo = 0;
                    for(int t = 0; t < totalFiles; t++ ) {
                        SentReceivedData data = new SentReceivedData();
                        // Sizes are kept in bytes; fileSizeStr is built only for the log line, for
                        // example 1536 bytes shows as 1.5 KB.
                        double fileSize = files[t].length();
                        Date date = new Date(files[t].lastModified());
                        String fileSizeStr;
                        if(fileSize < 1024 * 1024)
                            fileSizeStr = new DecimalFormat("##.##").format(fileSize/1024) + " KB";
                        else
                            fileSizeStr = new DecimalFormat("##.##").format(fileSize/(1024 * 1024)) + " MB";
                        String dateStr = logFileFormater.format(date);
                        // The key is the file's last-modified day, not the day in its name, and a
                        // send file must share it to be paired.
                        Long compareDate = Long.valueOf(logCompareFormater.format(date));
                        Log.w(TAG, "Receive Date : " + dateStr +", Size: " + fileSizeStr + ", Compare Date: "+ compareDate);
                        data.SNo = String.valueOf(++sNo) + ".";
                        data.Date = dateStr;
                        data.CompareDate = compareDate;
                        data.ReceivedFileSizeInBytes = fileSize;
                        // Gets the size of the send file last modified on the same day, or 0 when
                        // there is none.
                        data.SentFileSizeInBytes = getSentFileSize(compareDate);
                        sentReceivedDataList.add(data);
                    }
                }

            }
            catch (Exception e){
                Log.e(TAG, "Unable to get sentReceivedDataList, ERROR MSG : " + e.toString());
            }
        }
        return sentReceivedDataList;
    }

    /**
     * Scans the ".send" files in name order and returns the byte size of the first whose
     * last-modified day equals compareDate. Returns 0 when none match or an exception is caught.
     * The folder is listed again for every receive row.
     */
    private static double getSentFileSize(Long compareDate){
        Log.w(TAG, "getSentFileSize() start ");
        try{
            File directory = new File(getLogDirectoryPath());

            File[] files = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File dir){
                    return dir.isFile() && dir.getName().toLowerCase().endsWith(extensionSend);
                }
            });

            int totalFiles = files.length;
            Log.w(TAG, "total sent Files: " + totalFiles);
            if(totalFiles > 0){
                Arrays.sort(files, new Comparator<File>() {
                    public int compare(File file, File file2) {
                        return file.getName().compareTo(file2.getName());
                    }
                });

                for(int t = 0; t < totalFiles; t++ ) {
                    double fileSize = files[t].length();
                    Date date = new Date(files[t].lastModified());
                    Long fileCompareDate = Long.valueOf(logCompareFormater.format(date));
                    if (compareDate.equals(fileCompareDate)){
                        String fileSizeStr;
                        if(fileSize < 1024 * 1024)
                            fileSizeStr = new DecimalFormat("##.##").format(fileSize/1024) + " KB";
                        else
                            fileSizeStr = new DecimalFormat("##.##").format(fileSize/(1024 * 1024)) + " MB";

                        Log.w(TAG, "Sent Date : " + fileCompareDate +", Size: " + fileSizeStr + ", Received Date: "+ compareDate);
                        return fileSize;
                    }
                }

            }

        }
        catch (Exception e){
            Log.e(TAG, "Unable to get Sent File Size, ERROR MSG : " + e.toString());
        }
        return 0;
    }
}
