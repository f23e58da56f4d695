/*
 * Starts and stops scans through a ScanClient bound to BDScanService, and queues flagged files for
 * upload. Each public Scan method passes a numeric scan type to sendStartScanRequest, which first
 * asks the license check through canStart and reports a refusal straight to the callback. For
 * types 5 and 3, one scan at a time is timed, guarded by a one-permit semaphore, and each callback
 * gets a ProgressTimer sized from the last stored duration. onScanFinished saves the new duration
 * and cancels the timer. addToUpload records files in the DBKatastifAdapter table, and UploadTask,
 * started by startUpload, uploads the entries and removes those that are done or unreadable.
 */
package com.lantavia.scanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.cloudcom.BdCloudCommResponse;
import com.bd.android.shared.cloudcom.KatastifUploader;
import com.lantavia.scanner.katastif.DBKatastifAdapter;
import com.lantavia.scanner.katastif.UploadData;
import com.lantavia.scanner.server.BDScanService;
import com.lantavia.scanner.server.ScanRequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
class ScannerV2 {
    protected Context mContext;
    ScanClient mScanClient;
    private LicenseActivator mLicValidator;
    private DBKatastifAdapter mDBHandler;
    private AsyncTask<Void, Void, Void> mUploadTask = null;
    private SettingsManager mSettings;
    /**
     * Has one permit: whichever type-5 or type-3 scan takes it becomes the timed scan until
     * onScanFinished releases it. Scans started in the meantime run untimed.
     */
    private Semaphore trackDurationScanSemaphore = new Semaphore(1);
    /**
     * Callback of the timed scan; StopScan and onScanFinished compare against it by reference.
     */
    private IResponseScan trackDurationScanCallback = null;
    /**
     * Taken from SystemClock.elapsedRealtime, which keeps counting during deep sleep and ignores
     * wall-clock changes.
     */
    private long scanStartTime;
    /**
     * Holds at most one timer per callback. An entry is removed when cancelProgressTimer runs for
     * that callback.
     */
    private ConcurrentHashMap<IResponseScan, ProgressTimer> callbackToProgressTimerMap = new ConcurrentHashMap<>();
    /**
     * Cleared when the timed scan is stopped through StopScan, so a run cut short does not
     * overwrite the stored duration.
     */
    private boolean shouldUpdateScanDuration = true;
    /**
     * The package name here and the counts below are replayed to the callback on every timer tick.
     */
    private String lastPackageChecked = "";
    int lastActionType = 0;
    int mLastScannedCount = 0;
    int mLastToScanCount = 0;

    /**
     * Keeps the application context rather than the one passed in. The ScanClient is built last
     * because initScanClient needs mContext already set.
     */
    public ScannerV2(Context context) {
        mContext = context.getApplicationContext();
        mLicValidator = LicenseActivator.getInstance();
        mSettings = SettingsManager.getInstance(context);
        mDBHandler = DBKatastifAdapter.getInstance();
        mScanClient = initScanClient();
    }

    /**
     * Passes this ScannerV2 to ScanResponseHandler along with the context.
     */
    public ScanClient initScanClient() {
        return new ScanClient(mContext, new ScanResponseHandler(mContext, this), BDScanService.class);
    }

    /**
     * Swaps in a zero-permit semaphore, so tryAcquire fails and later scans are not timed. A
     * release from onScanFinished for a scan timed earlier would add a permit back.
     */
    public void disableScanDurationUpdate() {
        trackDurationScanSemaphore = new Semaphore(0);
    }

    /**
     * Only status 200 from canStart lets the scan start. For example, no context gives -1000,
     * which reaches ResponseScanFinished synchronously as a one-element list with result -1000.
     */
    private void sendStartScanRequest(int scanType, ArrayList<String> packagesList, final IResponseScan callback) {
        int status = canStart();
        if (status != 200) {
            final ArrayList<ResultInfo> results = new ArrayList<>();
            ResultInfo resultIfo = new ResultInfo();
            resultIfo.result = status;
            results.add(resultIfo);
            if (callback != null)
                callback.ResponseScanFinished(results);
        } else {
            mScanClient.startScanRequest(new ScanRequestParams(scanType, getScanFlags(), packagesList), callback);
            //check if we need to update last scan duration
            if ((scanType == 5 || scanType == 3)) {
                // tryAcquire never blocks: if another timed scan holds the permit, this scan goes
                // untimed but can still get a progress timer below.
                if (trackDurationScanSemaphore.tryAcquire()) {
                    trackDurationScanCallback = callback;
                    scanStartTime = SystemClock.elapsedRealtime();
                    shouldUpdateScanDuration = true;
                }
                // A timer needs a stored duration above 0, so no timed progress is shown before
                // the first duration is saved. A callback already in the map keeps its existing
                // timer.
                if (getLastScanDuration() > 0 && callback != null && !callbackToProgressTimerMap.containsKey(callback)) {
                    // Each tick sends the callback the latest counts first, then the last action,
                    // package and the timer's progress.
                    ProgressTimer timer = new ProgressTimer(97, getLastScanDuration(), new ProgressTimer.Callback() {
                        @Override
                        public void onProgressUpdate(int progress) {
                            callback.ResponseScanInProgress(mLastScannedCount, mLastToScanCount);
                            callback.ResponseScanInProgress(lastActionType, lastPackageChecked, progress);
                        }
                    });
                    // The timer is added to the map before it starts, so cancelProgressTimer can
                    // find it from its first tick.
                    callbackToProgressTimerMap.put(callback, timer);
                    timer.start();
                }
            }
        }
    }

    private void sendStopScanRequest(IResponseScan callback) {
        mScanClient.stopScanRequest(callback);
    }

    public void ScanAll(IResponseScan callback) {
        sendStartScanRequest(5, null, callback);
    }

    public void ScanAllPackages(IResponseScan callback) {
        sendStartScanRequest(3, null, callback);
    }

    public void ScanExternalStoragePackage(String path, IResponseScan callback) {
        sendStartScanRequest(2, new ArrayList<>(Arrays.asList(path)), callback);
    }

    public void ScanInstalledPackage(String packageName, IResponseScan callback) {
        sendStartScanRequest(1, new ArrayList<>(Arrays.asList(packageName)), callback);
    }

    public void ScanPackages(ArrayList<String> packageNames, IResponseScan callback) {
        sendStartScanRequest(6, packageNames, callback);
    }

    public void ScanStorage(IResponseScan callback) {
        sendStartScanRequest(4, null, callback);
    }

    public int getScanFlags() {
        return 0;
    }

    /**
     * A null callback is ignored. Stopping the timed scan keeps its permit until onScanFinished
     * runs, but stops it from saving a duration.
     */
    public void StopScan(IResponseScan callback) {
        if (callback == null) return;
        if (callback == trackDurationScanCallback) {
            shouldUpdateScanDuration = false;
        }
        sendStopScanRequest(callback);
    }

    @SuppressLint("InlinedApi")
    public void addToUpload(ResultInfo resultIfo) {
        // Only results flagged snd that name a package are queued, and only while upload is
        // enabled in settings.
        if (resultIfo == null || resultIfo.sPackage == null || !resultIfo.snd || !mSettings.getUploadStatus()) {
            return;
        }
        String pkgName = resultIfo.sPackage;
        // A value starting with / is a file path, anything else a package name. For example,
        // /sdcard/a.apk gives 1, while a package name gives 0 and its APK path is looked up if
        // sPath is null.
        int isFile = pkgName.startsWith("/") ? 1 : 0;
        // Without storage permission a file entry is dropped, and a missing-permission event is
        // broadcast instead.
        if (isFile == 1 && !Utils.hasStoragePermission(mContext)) {
            BDUtils.Permissions.broadcastEvent(mContext, "android.permission.READ_EXTERNAL_STORAGE", false, null);
            return;
        }
        String path = resultIfo.sPath;
        if (path == null && isFile == 0) {
            path = Utils.getApkPathFromPackageName(mContext, pkgName);
        }
        // A file entry with no sPath, or a package whose APK path can't be found, is not queued.
        if (path == null) {
            return;
        }

        File file = new File(path);
        addToUploadDB(file, path, isFile, resultIfo.bundleId);
    }

    /**
     * The size check is strict, so a file of exactly 104857600 bytes is still queued. The row
     * stores the full path, not the package name.
     */
    private void addToUploadDB(File file, String path, int is_file, String bundleId) {
        // only files up to 100 MB are queued for upload
        if (!file.exists() || !file.canRead() || file.length() > 104857600L) {
            BDUtils.logDebugDebug("KATASTIF", "FILE NOT ADDED IN UPLOAD_DB: file.exists() " + file.exists() + " file.canRead()=" + file.canRead() + " file.length()=" + file.length());
            return;
        }

        BDUtils.logDebugDebug("KATASTIF", "+++++++addtoLocalDB " + path);
        mDBHandler.addPackage(path, is_file, bundleId);
    }

    /**
     * sendStartScanRequest compares the result with 200. -1000 means there is no context; any
     * other value is whatever the license check returns.
     */
    private int canStart() {
        if (mContext == null) {
            return -1000;
        }
        return mLicValidator.CanStartSDK();
    }

    /**
     * A new task starts only while upload is enabled and no earlier task exists or the earlier one
     * has finished, so this object runs at most one at a time.
     */
    public void startUpload() {
        if (mSettings.getUploadStatus() && (mUploadTask == null || mUploadTask.getStatus() == AsyncTask.Status.FINISHED)) {
            mUploadTask = new UploadTask().execute();
        }
    }

    /**
     * Reads the value stored by setLastScanDuration, which is in milliseconds of elapsedRealtime.
     */
    public long getLastScanDuration() {
        return SettingsManager.getInstance(mContext).getLastScanDuration();
    }

    /**
     * Cancels a callback's timer and drops it from the map; a callback with no timer is left as
     * is.
     */
    private void cancelProgressTimer(IResponseScan callback) {
        if (callback == null) {
            return;
        }
        ProgressTimer timerToRemove = callbackToProgressTimerMap.get(callback);
        if (timerToRemove != null) {
            timerToRemove.cancel();
            callbackToProgressTimerMap.remove(callback);
        }
    }

    private void setLastScanDuration(long timeElapsed) {
        SettingsManager settingsManager = SettingsManager.getInstance(mContext);
        settingsManager.setLastScanDuration(timeElapsed);
    }

    /**
     * Timing ends only for the timed callback. If the scan was not stopped and the elapsed time is
     * positive, it is saved (start 10000, finish 70000 stores 60000), then the permit is freed.
     * Every callback's timer is cancelled, timed or not.
     */
    public void onScanFinished(IResponseScan callback) {
        if (callback != null && callback == trackDurationScanCallback) {
            long elapsedRealtime = SystemClock.elapsedRealtime() - scanStartTime;
            if (shouldUpdateScanDuration && elapsedRealtime > 0) {
                setLastScanDuration(elapsedRealtime);
            }
            trackDurationScanCallback = null;
            trackDurationScanSemaphore.release();
        }
        cancelProgressTimer(callback);
    }

    /**
     * Returns the live map, so changes a caller makes affect this object's timers.
     */
    public ConcurrentHashMap<IResponseScan, ProgressTimer> getProgressTimerMap() {
        return callbackToProgressTimerMap;
    }

    /**
     * Merges entries in; a callback already present gets the incoming timer in place of its own.
     */
    public void addProgressTimerMap(ConcurrentHashMap<IResponseScan, ProgressTimer> progressTimerMap) {
        if (progressTimerMap == null) {
            return;
        }
        callbackToProgressTimerMap.putAll(progressTimerMap);
    }

    /**
     * Returns 0 when no timer exists, as for scan types other than 5 and 3, or before any duration
     * is stored.
     */
    public int getCurrentProgress(IResponseScan callback) {
        if (callback == null) {
            return 0;
        }
        ProgressTimer timer = callbackToProgressTimerMap.get(callback);
        if (timer != null)
            return timer.getProgress();
        return 0;
    }

    /**
     * A null name is ignored, so the last non-null package stays.
     */
    public void setLastPackageAnalyzed(String packageName) {
        if (packageName != null) {
            lastPackageChecked = packageName;
        }
    }

    public void setScanCount(int lastScannedCount, int lastToScannedCount) {
        mLastScannedCount = lastScannedCount;
        mLastToScanCount = lastToScannedCount;
    }

    public ScanClient getScanClient() {
        return mScanClient;
    }

    /**
     * Each run walks the queued entries once in the background.
     */
    public class UploadTask extends AsyncTask<Void, Void, Void> {

        private UploadTask() {
        }

        @Override
        @SuppressLint("InlinedApi")
        public Void doInBackground(Void... params) {
            BDUtils.logDebugDebug("KATASTIF", "<<<< UploadTask doInBackground ENTERED>>>>");
            ArrayList<UploadData> list = mDBHandler.getAllPackages();
            if (list != null) {
                BDUtils.logDebugDebug("KATASTIF", "<<<< UploadTask list size " + list.size() + " >>>>");
            }

            UploadData packageData;
            String fileName;
            if (list != null && !list.isEmpty()) {
                for (UploadData uploadData : list) {
                    packageData = uploadData;
                    // File entries are skipped, not deleted, while storage permission is missing,
                    // so a later run retries them.
                    if (packageData.getIsFile() == 1 && !Utils.hasStoragePermission(mContext)) {
                        BDUtils.Permissions.broadcastEvent(mContext, "android.permission.READ_EXTERNAL_STORAGE", false, null);
                        continue;
                    }
                    //create the properties json to be sent along with the file
                    final JSONObject portalProperties = new JSONObject();
                    // bundle_id is sent only when set; if the put fails, the key is simply left
                    // out.
                    if (!TextUtils.isEmpty(packageData.getBundleId())) {
                        try {
                            portalProperties.put("bundle_id", packageData.getBundleId());
                        } catch (JSONException ignored) {
                        }
                    }

                    fileName = packageData.getPkgname();
                    // A package entry not already stored as a path has its APK path looked up. A
                    // null result skips the entry but keeps it queued.
                    if (packageData.getIsFile() == 0) {
                        if (!fileName.startsWith("/")) {
                            fileName = Utils.getApkPathFromPackageName(mContext, packageData.getPkgname());
                        }
                    }
                    if (fileName == null) {
                        continue;
                    }

                    File file = new File(fileName);
                    boolean fileExist = file.exists();
                    boolean canRead = fileExist && file.canRead();
                    // Entries whose file is gone or unreadable are removed from the queue.
                    if (!fileExist || !canRead) {
                        mDBHandler.deletePackage(packageData.getPkgname());
                        if (BDUtils.isVerboseLoggingEnabled()) {
                            BDUtils.logDebugDebug("KATASTIF", "UploadTask delete from DB - cannot access file: ISFILE =  " + packageData.getIsFile() + " PKG NAME: " + packageData.getPkgname());
                        }
                        continue;
                    }
                    if (BDUtils.isVerboseLoggingEnabled()) {
                        BDUtils.logDebugDebug("KATASTIF", "++++UploadTask file upload : size delta: " +
                                (104857600L - file.length()) + " ISFILE =  " + packageData.getIsFile() +
                                " PKG NAME: " + packageData.getPkgname());
                    }
                    // Each upload needs an unmetered network and a charged battery. The check runs
                    // for every entry, and a failure breaks the loop, leaving the rest queued for
                    // the next run.
                    if (Utils.isNetworkNotMetered(mContext) && Utils.isBatteryCharged(mContext)) {

                        BdCloudCommResponse response = KatastifUploader.upload("apk-reaper",
                                file,
                                mSettings.getAccountSource(),
                                portalProperties);

                        // Only a 200 reply removes an entry: with no error body it counts as
                        // uploaded, and with data file_exists as already present. Any other 200
                        // error body, any other code or a null response keeps the entry for later.
                        if (response != null && (response.getHttpResponseCode() == 200)) {
                            JSONObject jsonObject = response.getErrorResponse();
                            if (jsonObject != null) {
                                String dataResponse = jsonObject.optString("data");
                                if (dataResponse != null && dataResponse.equals("file_exists")) {
                                    mDBHandler.deletePackage(packageData.getPkgname());
                                    if (BDUtils.isVerboseLoggingEnabled()) {
                                        BDUtils.logDebugDebug("KATASTIF", "UploadTask file already EXISTS: ISFILE =  " + packageData.getIsFile() + " PKG NAME: " + packageData.getPkgname());
                                    }
                                }
                            } else {
                                mDBHandler.deletePackage(packageData.getPkgname());
                                if (BDUtils.isVerboseLoggingEnabled()) {
                                    BDUtils.logDebugDebug("KATASTIF", "UploadTask file upload COMPLETED: ISFILE =  " + packageData.getIsFile() + " PKG NAME: " + packageData.getPkgname());
                                }
                            }
                        }
                    } else {
                        break;
                    }
                }
            }

            if (BDUtils.isVerboseLoggingEnabled()) {
                BDUtils.logDebugDebug("KATASTIF", " <<< UPLOAD TASK FINISHED LOCAL DATABASE REMAINING: " + mDBHandler.countPackages() + " >>>");
            }

            return null;
        }
    }
}
