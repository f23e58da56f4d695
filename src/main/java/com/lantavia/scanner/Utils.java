/*
 * Collects static helpers for the scanning code. The main path is the result handoff:
 * writeResultsToFile stores a request's list as JSON under its request id, readResultsFromFile
 * consumes and deletes it, and clearResultFiles empties the folder, so writer and reader need to
 * agree only on the id. The other helpers answer device questions about installed apps and their
 * APK, storage permission, mounted volumes, unmetered network and charging. Several of them return
 * false, null or an empty result when the system gives no answer.
 */
package com.lantavia.scanner;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.notifications.NotificationsUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

public class Utils {

    private static final String TAG = "ScanUtils";

    /**
     * Scan results travel between the scanning process and the app process as one JSON file per
     * request id in this folder of the app's files dir.
     */
    private static final String RESULTS_FOLDER = "scan_results";

    public static NotificationCompat.Builder getPermanentNotificationBuilder(Context context) {
        return NotificationsUtils.getForegroundServicesNotification(context, 0);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return SharedUtils.isAppInstalled(context, packageName);
    }

    private static File getResultsFolder(Context context) {
        return new File(context.getFilesDir(), RESULTS_FOLDER);
    }

    /**
     * Example: request 42 uses scan_42.json, and the writer first writes scan_42.tmp in the same
     * folder, so the rename stays within one directory.
     */
    private static File getResultsFile(Context context, int reqId) {
        return new File(getResultsFolder(context), "scan_" + reqId + ".json");
    }

    public static void clearResultFiles(Context context) {
        File[] files = getResultsFolder(context).listFiles();
        // listFiles gives null when the folder does not exist yet or cannot be read. Delete
        // results are not checked, so a file that cannot be removed stays.
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Written to a temporary file first and renamed, so a reader in the other process never sees
     * half a file. A null list is written as an empty one.
     */
    public static void writeResultsToFile(Context context, int reqId, ArrayList<ResultInfo> results) {
        File folder = getResultsFolder(context);
        // The mkdirs result is ignored; if the folder is still missing, opening the stream throws
        // and the IOException branch logs it.
        folder.mkdirs();
        File tmp = new File(folder, "scan_" + reqId + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            // Gson writes the public fields of each ResultInfo.
            new Gson().toJson(results != null ? results : new ArrayList<ResultInfo>(), writer);
        } catch (IOException e) {
            BDUtils.logDebugError(TAG, "writeResultsToFile " + reqId + ": " + e);
            // When writing fails, no .json file appears, so the reader finds nothing and returns
            // an empty list.
            return;
        }
        // renameTo reports failure by returning false, not by throwing; only the log records it,
        // and the reader looks only for the .json name.
        if (!tmp.renameTo(getResultsFile(context, reqId))) {
            BDUtils.logDebugError(TAG, "writeResultsToFile: rename failed for " + reqId);
        }
    }

    /**
     * Reads and deletes the results of a request. A missing or unreadable file gives an empty
     * list.
     */
    public static ArrayList<ResultInfo> readResultsFromFile(Context context, int reqId) {
        File file = getResultsFile(context, reqId);
        ArrayList<ResultInfo> results = null;
        if (file.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file, which falls through to the empty list
                // below.
                results = new Gson().fromJson(reader, new TypeToken<ArrayList<ResultInfo>>() {
                }.getType());
            } catch (IOException | JsonParseException e) {
                BDUtils.logDebugError(TAG, "readResultsFromFile " + reqId + ": " + e);
            }
            // The file is deleted even when parsing failed, so a bad file is read once and not
            // retried.
            file.delete();
        }
        return results != null ? results : new ArrayList<>();
    }

    /**
     * The primary external storage and every other readable volume under /storage (removable
     * cards), without the aliases of the primary one.
     */
    public static Collection<String> getAllMountedPaths() {
        // LinkedHashSet keeps the primary storage first and drops a path that is added twice.
        Collection<String> paths = new LinkedHashSet<>();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        File[] volumes = new File("/storage").listFiles();
        if (volumes != null) {
            for (File volume : volumes) {
                String name = volume.getName();
                // Skipping the emulated and self entries by name keeps the primary storage from
                // appearing twice; a volume this process cannot read is left out entirely.
                if (!name.equals("emulated") && !name.equals("self") && volume.isDirectory() && volume.canRead()) {
                    paths.add(volume.getAbsolutePath());
                }
            }
        }
        return paths;
    }

    public static boolean hasStoragePermission(Context context) {
        // On R and later only the all-files-access grant counts; the read permission is checked
        // only below R.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The installed APK of a package, or null when it is not installed.
     */
    public static String getApkPathFromPackageName(Context context, String packageName) {
        try {
            // sourceDir is the path of the package's base APK.
            return context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isNetworkNotMetered(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // getActiveNetwork is null without a connection, and the capabilities are then null as
        // well, which gives false.
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // Both capabilities are required, so an unmetered network without internet access gives
        // false.
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    /**
     * True while the device is plugged in, or full.
     */
    public static boolean isBatteryCharged(Context context) {
        // Registering a null receiver for this sticky broadcast returns its last value without
        // subscribing.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return false;
        }
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Example: unplugged with status FULL gives true, plugged in at low charge gives true, and
        // unplugged while discharging gives false. A missing status defaults to -1 and counts as
        // not full.
        return battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }
}
