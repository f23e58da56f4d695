/*
 * Scans the targets of one request in the background and passes each outcome to the GlueCallback.
 * getTargets expands the scan type into package names and APK paths, and scanTarget turns each
 * target into a ResultInfo from the engine verdict. reportProgress then sends two progress
 * messages per target. FalxScanningThread reuses these static helpers.
 */
package com.lantavia.scanner.server;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;

import com.lantavia.antimalware.falx.BDAVException;
import com.lantavia.antimalware.falx.BDAVSDK;
import com.lantavia.scanner.ApkFilesListener;
import com.lantavia.scanner.IResponseScan;
import com.lantavia.scanner.ResultInfo;
import com.lantavia.scanner.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Legacy (V2) scan of one request: enumerates the targets of the scan type, scans each with the
 * engine and reports progress, upload records and the results through the GlueCallback.
 */
public class ScanningThread extends AsyncTask<Void, Void, ArrayList<ResultInfo>> {

    /** Action types of the progress messages. */
    static final int ACTION_SCAN_PACKAGE = 1;
    static final int ACTION_SCAN_FILE = 2;

    /** The package is not installed (any more). */
    static final int RESULT_PACKAGE_GONE = -301;
    /** The engine could not scan the target. */
    static final int RESULT_ENGINE_ERROR = -307;
    /**
     * Only cancelledResult uses this code, on a single result whose package field is null.
     */
    static final int RESULT_CANCELLED = -308;

    private final Context mContext;
    private final ScanRequestParams mParams;
    private final BDScanService.GlueCallback mCallback;

    public ScanningThread(Context context, ScanRequestParams params, BDScanService.GlueCallback callback) {
        mContext = context;
        mParams = params;
        mCallback = callback;
    }

    @Override
    protected ArrayList<ResultInfo> doInBackground(Void... voids) {
        BDAVSDK engine = new BDAVSDK(mContext, null);
        // packages can be null, as from a stop bundle; type 0 matches no branch of getTargets, so
        // the loop is skipped and an empty list is returned.
        ArrayList<String> targets = getTargets(mContext, mParams.scanType, mParams.packages);
        ArrayList<ResultInfo> results = new ArrayList<>();
        for (String target : targets) {
            // Checked before each target, so a scan already under way finishes; after a cancel,
            // onCancelled runs instead of onPostExecute and this list is never reported.
            if (isCancelled()) {
                break;
            }
            ResultInfo result;
            try {
                result = scanTarget(mContext, engine, target);
            } catch (BDAVException e) {
                // An engine failure becomes an error result for that target, and the scan goes on
                // with the next one.
                result = newResult(target, RESULT_ENGINE_ERROR);
            }
            results.add(result);
            mCallback.addUploadRecord(result);
            // One result is added per target, so the size is the count done: the third of 8
            // targets reports 3 of 8 and 37 percent.
            reportProgress(mCallback, target, results.size(), targets.size());
        }
        try {
            engine.destroy();
        } catch (BDAVException ignored) {
        }
        return results;
    }

    @Override
    protected void onPostExecute(ArrayList<ResultInfo> results) {
        mCallback.ResponseScanFinished(results);
    }

    @Override
    protected void onCancelled(ArrayList<ResultInfo> results) {
        mCallback.ResponseScanFinished(cancelledResult());
    }

    static ArrayList<ResultInfo> cancelledResult() {
        ArrayList<ResultInfo> results = new ArrayList<>();
        results.add(newResult(null, RESULT_CANCELLED));
        return results;
    }

    /**
     * Installed packages for types 3 and 5, the APK files of the mounted storage for types 4 and 5,
     * and the given targets for types 1, 2 and 6, where a folder stands for the APK files in it.
     */
    static ArrayList<String> getTargets(Context context, int scanType, List<String> given) {
        ArrayList<String> targets = new ArrayList<>();
        // Type 5 runs this branch and the storage branch, so installed packages come before
        // storage APKs; a type outside 1 to 6 yields an empty list.
        if (scanType == 3 || scanType == 5) {
            for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
                targets.add(app.packageName);
            }
        }
        if (scanType == 4 || scanType == 5) {
            for (String path : Utils.getAllMountedPaths()) {
                addApkFiles(new File(path), targets);
            }
        }
        if ((scanType == 1 || scanType == 2 || scanType == 6) && given != null) {
            for (String target : given) {
                // Only an existing directory given by absolute path is expanded; any other target
                // is kept as given. For ["com.x", "/sdcard/Download"] the list is "com.x" followed
                // by each APK under that folder.
                if (target.startsWith("/") && new File(target).isDirectory()) {
                    addApkFiles(new File(target), targets);
                } else {
                    targets.add(target);
                }
            }
        }
        return targets;
    }

    /**
     * Walks the tree depth first. listFiles gives null for a path that is not a readable
     * directory, and that folder is skipped. Locale.ENGLISH keeps the case folding independent of
     * the device language.
     */
    private static void addApkFiles(File folder, ArrayList<String> targets) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addApkFiles(file, targets);
            } else if (file.getName().toLowerCase(Locale.ENGLISH).endsWith(ApkFilesListener.APK_FILE_EXTENSION)) {
                targets.add(file.getAbsolutePath());
            }
        }
    }

    /**
     * A target starting with "/" is a file, anything else an installed package, scanned through
     * its APK.
     */
    static String getTargetPath(Context context, String target) {
        return target.startsWith("/") ? target : Utils.getApkPathFromPackageName(context, target);
    }

    /**
     * A null path yields RESULT_PACKAGE_GONE without calling the engine; a BDAVException from the
     * engine goes to the caller.
     */
    static ResultInfo scanTarget(Context context, BDAVSDK engine, String target) throws BDAVException {
        String path = getTargetPath(context, target);
        if (path == null) {
            return newResult(target, RESULT_PACKAGE_GONE);
        }
        BDAVSDK.Verdict verdict = engine.scanFile(path);
        ResultInfo result = newResult(target, verdict.kind);
        result.sPath = path;
        result.md5 = verdict.md5;
        result.sThreatName = verdict.threatName;
        return result;
    }

    private static ResultInfo newResult(String target, int code) {
        ResultInfo result = new ResultInfo();
        result.sPackage = target;
        result.result = code;
        return result;
    }

    /**
     * Callers call this only inside their loop over a non-empty list, so the count is at least 1.
     * The percent rounds down: 1 of 3 gives 33, and the last target gives 100.
     */
    static void reportProgress(IResponseScan callback, String target, int scannedCount, int toScanCount) {
        callback.ResponseScanInProgress(scannedCount, toScanCount);
        callback.ResponseScanInProgress(target.startsWith("/") ? ACTION_SCAN_FILE : ACTION_SCAN_PACKAGE,
                target, scannedCount * 100 / toScanCount);
    }
}
