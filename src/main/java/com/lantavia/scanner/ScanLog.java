package com.lantavia.scanner;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import com.bd.android.shared.BDUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.joda.time.DateTimeUtils;

/**
 * Writes log lines asynchronously: {@link #write(String)} only queues the line, a background thread
 * started by {@link #init(Context)} appends it to rotating files.
 */
public class ScanLog {
    public static final String STOP_THREAD = "STOP";
    private static final int MAX_FILE_COUNT = 10;
    /**
     * 1 << 20 is 1,048,576 bytes (1 MiB). A file is rotated once its counted length passes this,
     * so it can end one line longer.
     */
    private static final long MAX_FILE_SIZE = 1 << 20; // 1048576;
    /**
     * The 30L keeps the product in long. 30 * 24 * 60 * 60 * 1000 = 2,592,000,000, which is above
     * Integer.MAX_VALUE and would overflow in int arithmetic.
     */
    private static final long MAX_FILE_AGE = 30L * 24 * 60 * 60 * 1000; // 30 days in ms
    /**
     * 1L << 28 is 268,435,456 bytes. With less free space than this on the log volume, queued
     * lines are still taken off the queue but are dropped.
     */
    private static final long MIN_BYTES_AVAILABLE = 1L << 28;  // in bytes = 256MB
    private static final boolean DEBUG = BDUtils.DEBUG;
    private static final String SCANLOG_FOLDER = "scanlog";
    private static final String TAG = "ScanLog";
    /**
     * Replaced by every init() call. write() throws until the first call.
     */
    private static ScanLog ourInstance;
    private final int fileCount = MAX_FILE_COUNT;
    private final long maxSize = MAX_FILE_SIZE;
    private final long maxFileAge = MAX_FILE_AGE; // 30 days
    final private long minFreeSpace = MIN_BYTES_AVAILABLE; // in bytes
    private BlockingQueue<String> logItems;
    private MeasureOutputStream outs;
    private File baseLoggingDir;
    private File[] files;
    private Thread logWriterThread = null;

    /**
     * The constructor also starts the writer thread, so files are opened on that thread and not on
     * the caller's.
     */
    private ScanLog(Context context) {
        BDUtils.logDebugDebug(TAG, "constructor");
        logItems = new LinkedBlockingQueue<>();
        baseLoggingDir = new File(context.getFilesDir().getPath() +
                File.separator + SCANLOG_FOLDER);
        if (DEBUG)
            BDUtils.logDebugDebug(TAG, "logs will be created in " + baseLoggingDir.getPath());
        BDUtils.logDebugDebug(TAG, "start the writer thread");
        tryCreateConsumerThread();
    }


    private void closeFile() {
        if (outs != null) {
            try {
                BDUtils.logDebugDebug(TAG, "closing");
                outs.close();
                BDUtils.logDebugDebug(TAG, "closed");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Order matters here. The stream must be closed before its file is renamed. Rotation leaves
     * events.0 absent, so the new stream starts from length 0.
     */
    private void findNextOutputFile() {
        BDUtils.logDebugDebug(TAG, "finding next output");
        closeFile();
        rotateFiles();
        initOutputStream();
    }

    private void flush() {
        if (outs != null) {
            try {
                if (!outs.isClosed()) outs.flush();
            } catch (IOException e) {
                BDUtils.logDebugError(TAG, "IOException : " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Any failure yields 0, which is below minFreeSpace, so lines are dropped rather than written.
     */
    private static long getFreeSpace(File aFile) {
        StatFs aFs;
        long free = 0;
        try {
            aFs = new StatFs(aFile.getPath());
            free = aFs.getBlockSizeLong() * aFs.getAvailableBlocksLong();
        } catch (Exception ignore) {
        }
        return free;   // in bytes
    }

    private static ScanLog getInstance() {
        if (ourInstance == null) {
            throw new RuntimeException("This class needs a context. Did you call init() in Application.onCreate()?");
        }
        return ourInstance;
    }

    /**
     * A null context leaves any earlier instance in place. Each call builds a new instance with
     * its own queue and writer thread.
     */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        ourInstance = new ScanLog(context.getApplicationContext());
    }

    /**
     * Returns false when the path is taken by a non-directory or cannot be created, and files
     * stays unset in that case. Existing files older than maxFileAge are deleted here. Slot 0 is
     * the file being written.
     */
    private boolean initFilenames() {
        if (baseLoggingDir.exists() && !baseLoggingDir.isDirectory()) {
            BDUtils.logDebugDebug(TAG, "logging dir is not a dir");
            return false;
        }

        if (!baseLoggingDir.exists()) {
            if (!baseLoggingDir.mkdirs()) {
                BDUtils.logDebugDebug(TAG, "couldn't create logging directory");
                return false;
            }
        }

        // The false argument grants access to all users, not only the owner. Execute permission on
        // a directory lets others list it.
        if (baseLoggingDir.setReadable(true, false)) {
            BDUtils.logDebugDebug(TAG, "made logging dir readable");
        }
        if (baseLoggingDir.setExecutable(true, false)) {
            BDUtils.logDebugDebug(TAG, "made logging dir listable");
        }

        String baseFileName = baseLoggingDir.getPath() + File.separator + "events";
        files = new File[fileCount];

        long now = DateTimeUtils.currentTimeMillis();
        for (int i = 0; i < fileCount; ++i) {
            files[i] = new File(baseFileName + "." + i + ".txt");
            if (files[i].exists()) {
                if (files[i].setReadable(true, false)) {
                    BDUtils.logDebugDebug(TAG, "made current file readable on init");
                }
                if (DEBUG) {
                    BDUtils.logDebugDebug(TAG, "checking " + files[i].getPath() + " for logging");
                }

                // check last modification time of existing files and delete old ones
                long diff = now - files[i].lastModified();
                if (diff > maxFileAge) {
                    boolean deleteRet = files[i].delete();
                    if (DEBUG) {
                        BDUtils.logDebugDebug(TAG, "deleting " + files[i].getPath() + ". Last modified " + diff + "ms ago (too old): " + (deleteRet ? "success" : "failure"));
                    }
                }
            } else {
                if (DEBUG) {
                    BDUtils.logDebugDebug(TAG, "new file for logging: " + files[i].getPath() + " added for possible future use");
                }
            }
        }
        return true;
    }

    /**
     * Opens files[0] in append mode. On any failure, outs keeps its previous value.
     */
    private void initOutputStream() {
        File f = files[0];
        if (DEBUG) {
            BDUtils.logDebugDebug(TAG, "initializing output stream to " + f.getPath());
        }

        try {
            // the stream stays open for the writer loop and is closed in closeFile()
            OutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(f, true));
            // The length is measured after opening, so the counter continues from the bytes
            // already in the file rather than from 0.
            long initLength = (f.exists() ? files[0].length() : 0);
            BDUtils.logDebugDebug(TAG, "file length is " + initLength);
            if (f.setReadable(true, false)) {
                BDUtils.logDebugDebug(TAG, "made current file readable on open");
            }
            outs = new MeasureOutputStream(fileOutputStream, initLength);
        } catch (FileNotFoundException e) {
            BDUtils.logDebugDebug(TAG, "can't init output, no file found");
        } catch (Exception e) {
            BDUtils.logDebugError(TAG, "Exception: " + Log.getStackTraceString(e));
        }
    }

    // Managing files

    private boolean rotateFiles() {
        // Shifts from the top down so that no file is overwritten: events.9 is deleted first, then
        // 8 becomes 9, and so on until 0 becomes 1. A file older than maxFileAge is deleted
        // instead of moved. A missing file reports lastModified 0, so it takes the delete branch
        // and result becomes false.
        BDUtils.logDebugDebug(TAG, "rotating files");
        boolean result = true;
        for (int i = fileCount - 1; i > 0; --i) {
            if (files[i].exists()) {
                if (DEBUG) {
                    BDUtils.logDebugDebug(TAG, "deleting " + files[i].getPath() + " because it just got rotated out of existence");
                }
                result &= files[i].delete();
            }

            long diff = DateTimeUtils.currentTimeMillis() - files[i - 1].lastModified();
            if (diff < maxFileAge) {
                result &= files[i - 1].renameTo(files[i]);
                if (DEBUG) {
                    BDUtils.logDebugDebug(TAG, "file renamed to " + files[i].getPath() + ". Last modified " + diff + "ms ago");
                }
            } else {
                if (DEBUG) {
                    BDUtils.logDebugDebug(TAG, "deleting " + files[i - 1].getPath() + ". Last modified " + diff + "ms ago (too old)");
                }
                result &= files[i - 1].delete();
            }
        }
        return result;
    }

    private void tryCreateConsumerThread() {
        BDUtils.logDebugDebug(TAG, "tryCreateConsumerThread");
        // A thread is started only when none is alive, so one instance never has two writers.
        if (logWriterThread == null || !logWriterThread.isAlive()) {
            BDUtils.logDebugDebug(TAG, "actually creating the runnable");
            logWriterThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    writeToFileLoop();
                }
            }, "scanLogWriter");
            logWriterThread.start();
        }
    }

    /**
     * Throws if init() has not run. LinkedBlockingQueue rejects a null line with a
     * NullPointerException.
     */
    public static void write(String log) {
        getInstance().writeToQueue(log);
    }

    private void writeToFileLoop() {
        BDUtils.logDebugDebug(TAG, "initializing files and stuff");

        initFilenames();

        BDUtils.logDebugDebug(TAG, "append to older or init a new file?");
        // A file that is already over maxSize is rotated before the first write.
        if (files == null) {
            BDUtils.logDebugDebug(TAG, "no usable logging dir, lines will not be written");
        } else if ((files[0] != null) && files[0].exists() && (files[0].length() > maxSize)) {
            BDUtils.logDebugDebug(TAG, "need a new file since the current one exceeds the maximum file length");
            findNextOutputFile();
        } else {
            BDUtils.logDebugDebug(TAG, "no need to rotate logs, first file in list will do");
            initOutputStream();
        }
        BDUtils.logDebugDebug(TAG, "logging loop begins");
        String data = null;
        do {
            try {
                // Blocks until a line arrives. The only way out of the loop is the STOP_THREAD
                // item.
                data = logItems.take();
                BDUtils.logDebugDebug(TAG, "consuming: " + data);
                long freeSpace = getFreeSpace(baseLoggingDir);
                // Dropped lines are not retried.
                if (freeSpace < minFreeSpace) {
                    BDUtils.logDebugDebug(TAG, "not enough space available (" + (freeSpace / 1024) / 1024 + "MB). ignoring the logs");
                    continue;
                }

                if (outs != null) {
                    // Lines are written as UTF-8, each followed by a single newline byte. Flushing
                    // after every line keeps the file current if the process dies.
                    outs.write(data.getBytes("UTF-8"));
                    outs.write("\n".getBytes());
                    flush();
                    // The size is checked after writing, so a file exceeds maxSize by at most its
                    // last line.
                    if (outs.getLength() > maxSize) {
                        BDUtils.logDebugDebug(TAG, "over the top, search for a new one");
                        findNextOutputFile();
                    }
                } else {
                    BDUtils.logDebugDebug(TAG, "not writing");
                }
            } catch (InterruptedException | IOException e) {
                BDUtils.logDebugError(TAG, "interrupted");
                e.printStackTrace();
            }
        } while (data != null && !data.equals(STOP_THREAD));
        closeFile();
    }

    private void writeToQueue(String data) {
        logItems.offer(data);
    }


    /**
     * Counts the bytes handed to it, starting from the given length. It never reads the actual
     * file size.
     */
    public static class MeasureOutputStream extends OutputStream {
        private boolean mClosed = false;
        OutputStream wrapped;
        long length;

        /**
         * Creates an <code>OutputStream</code>
         * with the specified supposed length.
         *
         * @param out the underlying output stream to be assigned to
         *            the field <tt>wrapped</tt> for later use, or
         *            <code>null</code> if this instance is to be
         *            created without an underlying stream.
         * @param supposedLength the value the member field length is
         *                       initialized with
         *
         */
        public MeasureOutputStream(OutputStream out, long supposedLength) {
            wrapped = out;
            length = supposedLength;
        }

        /**
         * Creates an (empty) <code>OutputStream</code>.
         *
         * @param out the underlying output stream to be assigned to
         *            the field <tt>wrapped</tt> for later use, or
         *            <code>null</code> if this instance is to be
         *            created without an underlying stream.
         */
        public MeasureOutputStream(OutputStream out) {
            this(out, 0);
        }

        /**
         * Closes this output stream and releases any system resources
         * associated with the stream.
         * <p>
         * The <code>close</code> method of <code>OutputStream</code> does nothing.
         */
        @Override
        public void close() throws IOException {
            wrapped.close();
            // Set only after the wrapped close returns without throwing.
            mClosed = true;
        }

        /**
         * Flushes this output stream and forces any buffered output bytes
         * to be written out.
         * The <code>flush</code> method of <code>OutputStream</code> does nothing.
         */
        @Override
        public void flush() throws IOException {
            wrapped.flush();
        }

        /**
         * Writes the specified byte to the output stream and
         * increments the member field length by one.
         *
         * @param c the <code>byte</code> to write to the output stream
         */
        @Override
        public void write(int c) throws IOException {
            wrapped.write(c);
            ++length;
        }

        /**
         * Writes the bytes of the specified byte array of given length
         * to the output stream and increments the member field length
         * by the supposed length as given via the method argument.
         *
         * @param buff contains the bytes to be written
         * @param off  the start position of the bytes to be written
         * @param len  the intended number of bytes to be written
         */
        @Override
        public void write(byte buff[], int off, int len) throws IOException {
            wrapped.write(buff, off, len);
            // Counts len as requested. OutputStream.write(byte[]) routes through this method, so
            // such writes are counted once.
            length += len;
        }

        // Methods specific to this class

        /**
         * Returns the value of the <tt>length</tt> field.
         *
         * @return the supposed length of the underlying byte array.
         */
        public long getLength() {
            return length;
        }

        public boolean isClosed() {
            return mClosed;
        }
    }
}
