/*
 * Debug-only logger that mirrors each message to logcat and appends it to a text file under the
 * app's private files directory. Nothing happens unless the debug flag or verbose logging is on,
 * and file logging also needs the settings singleton to hold a context. On every call it creates
 * the log folder if missing, limits read and list permission on the folder to the owner, and does
 * the same for read permission on the file when the file exists. Each entry is a timestamp, the
 * raw millisecond time, a level letter and the tag, followed by the message and a separator line.
 */
package com.bd.android.shared.cloudcom;

import android.content.Context;
import android.util.Log;

import com.bd.android.shared.BDUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTimeUtils;

public class BdCloudCommLogger {

    private final static String TAG = BdCloudCommLogger.class.getSimpleName();

    private static final String CLOUDCOMM_LOG_FOLDER = "CloudCommLog";
    private static final String BDCLOUDCOMMLOGSFILENAME = "BdCloudCommLogs.txt";
    /**
     * Indexed by Android log level modulo its length: VERBOSE (2) maps to "V", INFO (4) to "I",
     * ASSERT (7) to "A". Indexes 0 and 1 have no level and give an empty letter.
     */
    private static final String[] levels = new String[]{"", "", "V", "D", "I", "W", "E", "A"};
    /**
     * SimpleDateFormat is not thread-safe, which is why each use below holds the class lock.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public static void logToFileInPrivateZone(int level, String tag, String message) {
        if (!BDUtils.DEBUG && !BDUtils.isVerboseLoggingEnabled()) {
            return;
        }
        BDUtils.logToLogcat(level, tag, message);


        Context ctx = BdCloudCommSettings.getInstance().getContext();
        if (ctx == null) {
            return;
        }
        File logFolder = new File(ctx.getFilesDir().getPath() + File.separator + CLOUDCOMM_LOG_FOLDER);
        // A plain file with the folder's name blocks logging. A failed mkdirs only logs an error
        // and continues, and opening the file then fails with an IOException that the catch below
        // handles.
        if (logFolder.exists() && !logFolder.isDirectory()) {
            BDUtils.logToLogcat(Log.ERROR, TAG, "logToFileInPrivateZone: logging dir is not a dir");
            return;
        }
        if (!logFolder.exists()) {
            if (!logFolder.mkdirs()) {
                BDUtils.logToLogcat(Log.ERROR, TAG, "logToFileInPrivateZone: could not create dirs");
            }

        }
        // Passing ownerOnly = true grants read and list access to the owner only. This is reapplied on
        // every call.
        if (logFolder.setReadable(true, true)) {
            BDUtils.logToLogcat(Log.DEBUG, TAG, "logToFileInPrivateZone: made cloudcomm log dir readable");
        }
        if (logFolder.setExecutable(true, true)) {
            BDUtils.logToLogcat(Log.DEBUG, TAG, "logToFileInPrivateZone: made log dir listable");
        }
        // The read restriction applies only to a file that already exists, so a file created by
        // this call gets it on the next call.
        File logFile = new File(logFolder.getPath() + File.separator + BDCLOUDCOMMLOGSFILENAME);
        if (logFile.exists()) {
            if (logFile.setReadable(true, true)) {
                BDUtils.logToLogcat(Log.DEBUG, TAG, "logToFileInPrivateZone: made log file readable");
            }
        }
        long currentTime = DateTimeUtils.currentTimeMillis();
        String timeStamp;
        synchronized (BdCloudCommLogger.class) {
            timeStamp = sdf.format(new Date(currentTime));
        }
        // Example shape: "03-14 09:26:53.589(1710408413589): I/TAG", then a newline and the
        // message.
        String logLine = new StringBuilder().append(timeStamp).append("(")
                .append(currentTime).append("): ")
                .append(levels[level % levels.length]).
                        append("/").append(tag).append("\n").append(message).toString();
        FileOutputStream outputStream = null;
        try {
            // Opens in append mode so earlier entries are kept. The stream is closed in finally
            // even when a write fails.
            outputStream = new FileOutputStream(logFile, true);
            outputStream.write(logLine.getBytes());
            outputStream.write("\n\n".getBytes());
            outputStream.write("*******************************************************".getBytes());
            outputStream.write("\n\n".getBytes());
        } catch (IOException e) {
            BDUtils.logDebugError(TAG, Log.getStackTraceString(e));
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                BDUtils.logDebugError(TAG, "IOException: " + Log.getStackTraceString(e));
            }
        }
    }
}
