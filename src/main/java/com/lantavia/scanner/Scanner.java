/*
 * Keeps one process-wide scanner facade and decides whether scans run on the Falx-based scanner or
 * the legacy ScannerV2. initialize builds the instance once, setting up the upload database,
 * settings, notification channel and listeners; any later call only re-runs refreshScanner.
 * refreshScanner picks the implementation from the legacy flag, the time since the last fallback
 * and the saved scanner choice, and every scan call is forwarded to that choice. fallbackToV2
 * records a revert time and saves the legacy choice so the next refresh inside the configured
 * window stays on ScannerV2. dispose undoes the registrations and clears the singleton.
 */
package com.lantavia.scanner;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.config.IConfigSource;
import com.bd.android.shared.crash.ICrashReporter;
import com.lantavia.antimalware.BDAVRevertScan;
import com.lantavia.antimalware.falx.FalxInitManager;
import com.lantavia.antimalware.falx.cloudcom.FalxCloudComm;
import com.lantavia.scanner.katastif.DBKatastifAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTimeUtils;
import org.json.JSONObject;

public class Scanner {

    /**
     * Length of the window, in minutes, after a fallback during which refreshScanner keeps the
     * legacy scanner. The config key delta_time_scan_v2 replaces it when a config source is
     * present.
     */
    private static final int DEFAULT_REVERT_INTERVAL = 1;  // minutes

    public static final int MAX_APPS_PER_BATCH = 300;

    public static final boolean REVERT_TO_V2_ON_ERROR = true;

    public static final String SCAN_REMOTE_COMMAND_NAME = "scan";

    /**
     * Static, so it survives re-initialization. initialize(Context) sets it to false and
     * initializeLegacy sets it to true, and refreshScanner reads it even when it is refreshing an
     * existing instance.
     */
    private static boolean forceV2 = false;

    private static Scanner sInstance = null;

    private Context mContext;
    private SettingsManager mSettings;
    private LicenseActivator mLicValidator;
    /**
     * Declared as ScannerV2 but may hold the ScannerFalx subclass; getScannerType tells the two
     * apart.
     */
    private ScannerV2 mScanner;
    private IConfigSource mConfigSource;

    private boolean mTemporaryUseScanV2 = false;
    /**
     * Held only in memory and starting at 0, so in a fresh instance the delta in refreshScanner
     * equals the current epoch time, far above any minute window, and the legacy override stays
     * off.
     */
    private long mTimeLastRevertV2 = 0; // time of the last fallback to scanner_v2
    private ICrashReporter mReporter;

    /**
     * Clears the legacy flag before delegating, so a later plain initialize switches an existing
     * instance back to automatic selection.
     */
    public static void initialize(Context context) {
        forceV2 = false;
        initialize(context, null, null, null);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The upload database
     * adapter is created before the instance and only on the first call.
     */
    public static synchronized void initialize(Context context,
                                               JSONObject json,
                                               IConfigSource config,
                                               ICrashReporter crashReporter) {

        if (sInstance == null) {

            DBKatastifAdapter.create(context);

            sInstance = new Scanner(context, json, config, crashReporter);
            FalxInitManager.initialize(context, crashReporter);

        } else {
            // On an existing instance the json, config and crash reporter arguments are ignored
            // and only the scanner choice is recomputed.
            sInstance.refreshScanner();
        }
    }

    private Scanner(Context context, JSONObject json, IConfigSource config, ICrashReporter reporter) {
        // Keeps the application context, not the caller's context.
        this.mContext = context.getApplicationContext();
        this.mConfigSource = config;
        this.mReporter = reporter;
        mLicValidator = LicenseActivator.getInstance();
        mSettings = SettingsManager.getInstance(context);
        // The account source is stored before refreshScanner runs, so the first scanner choice
        // already sees it.
        mSettings.setAccountSource(json);
        refreshScanner();

        // register the upload retry
        ScanReceiver.registerUploadRetry(context);

        Utils.clearResultFiles(context);

        createNotificationChannel();

        ApkFilesListener.Companion.registerApkFilesListener(context);
    }

    /**
     * Only dispose calls this; it drops every stored upload package.
     */
    private void clearUploadDB() {

        DBKatastifAdapter db = DBKatastifAdapter.getInstance();

        // clear the upload db
        db.deletePackages();
    }

    /**
     * Registers one low-importance channel whose description has the {app_name_long} placeholder
     * replaced by the app's long name; nothing is registered when the notification service is
     * unavailable.
     */
    private void createNotificationChannel() {
        List<NotificationChannel> channelList = new ArrayList<>();
        channelList.add(new NotificationChannel(mContext.getString(R.string.FGND_SERVICES_ID),
                mContext.getString(com.bd.android.shared.R.string.notif_cat_foreground_services),
                NotificationManager.IMPORTANCE_LOW));

        channelList.get(0).setDescription(
                mContext.getString(com.bd.android.shared.R.string.notif_cat_foreground_services_desc)
                        .replace("{app_name_long}",
                                mContext.getString(com.bd.android.shared.R.string.app_name_long)));

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.createNotificationChannels(channelList);
        }
    }

    public static Collection<String> getAllMountedPaths() {
        return Utils.getAllMountedPaths();
    }

    public static Scanner getInstance() {
        // Also throws after dispose, until initialize is called again.
        if (sInstance == null) {
            throw new NotInitializedException("ScanSDK was called in a receiver while Scanner hasn't been yet initialized. This should be fixed in your code. Either the call to Scanner.initialize() is missing, or it happens too late. It should be called before service is started, generally in your Application onCreate method");
        }
        return sInstance;
    }

    // API methods

    /**
     * Method called to initialise the scanner once the application is initialised. Note that this method has
     * to be called outside any BroadcastReceivers, it needs to be called directly when the application is initialised,
     * generally at the end of your Application onCreate method.
     */
    public static void initializeLegacy(Context context) {
        forceV2 = true;
        initialize(context, null, null, null);
    }

    /**
     * isInitialized check the initialization of the Scanner.
     *
     * @return true if the Scanner is initialized. It cannot be initialized before {@link #initialize(Context)} is
     * called.
     */
    public static boolean isInitialized() {
        return sInstance != null;
    }

    /**
     * Rate limits the scanner-type query to one every 24 hours using the stored timestamp. This
     * method only reads that timestamp, and the query runs on a new thread so refreshScanner never
     * waits for it.
     */
    private void queryScannerToUse(Context context) {

        // check for new value every 24 hours
        long timeToCheck = TimeUnit.DAYS.toMillis(1);
        long timeSinceLastCheck = DateTimeUtils.currentTimeMillis() - mSettings.getLastQueryScannerToUseTimestamp();

        if (timeSinceLastCheck < timeToCheck) {
            return;
        }

        BDUtils.logDebugDebug("INS", "scheduling scanner use query");
        BDUtils.logToFirebase(mReporter, "scheduling scanner use query");

        new Thread(new Runnable() {
            @Override
            public void run() {
                BDUtils.logDebugDebug("INS", "querying for scanner type");
                BDUtils.logToFirebase(mReporter, "querying for scanner type");

                // this should be executed in a separate thread
                ScannerHelper.queryScannerToUseSync(context, mReporter);
            }
        }).start();
    }

    /**
     * The legacy flag returns early. Otherwise the method reports incomplete scans, works out the
     * fallback window, saves a scanner choice (1 for Falx, 0 for legacy) and makes mScanner match
     * it.
     */
    private void refreshScanner() {
        // in case we forced the v2 scanner at initialization
        if (forceV2) {
            BDUtils.logDebugDebug("INS", "V2 scanner forced at initialization");
            BDUtils.logToFirebase(mReporter, "V2 scanner forced at initialization");
            mScanner = new ScannerV2(mContext);
            return;
        }

        // all good... refresh the scanner
        int countScans = ScannerHelper.getIncompleteScans(mContext);

        // A positive count means earlier scans were left unfinished. The counter is reset after
        // being reported, so each batch is reported once.
        if (countScans > 0) {
            BDUtils.logDebugDebug("INS", "countIncompleteScans = " + countScans + " app got killed during scan ! ");
            BDUtils.logToFirebase(mReporter, "app got killed during scan");
            BDUtils.logToFirebase(mReporter, "countIncompleteScans=" + countScans);
            BDUtils.logToFirebase(mReporter, BDUtils.getDeviceIDmd5(mContext, true).toLowerCase(Locale.ENGLISH));
            ScannerHelper.resetIncompleteScans(mContext);
            ScannerHelper.reportFallbackAsync(mContext, mReporter);

        } else {
            BDUtils.logDebugDebug("INS", "countIncompleteScans = " + countScans);
        }

        long temporaryIntervalMillis = TimeUnit.MINUTES.toMillis(DEFAULT_REVERT_INTERVAL);

        if (mConfigSource != null) {
            long timeConfig = mConfigSource.getLong("delta_time_scan_v2");
            // The configured value is read as minutes; for example 5 gives 300000 ms.
            temporaryIntervalMillis = TimeUnit.MINUTES.toMillis(timeConfig);
        }

        // Example with the default 1-minute window: a fallback at time T followed by a refresh at
        // T+30 s gives delta 30000 ≤ 60000, so legacy is kept; at T+2 min the delta is 120000 and
        // Falx is chosen again. abs keeps a clock set backwards from producing a negative delta.
        long delta = Math.abs(DateTimeUtils.currentTimeMillis() - mTimeLastRevertV2);
        mTemporaryUseScanV2 = delta <= temporaryIntervalMillis;

        // at every 24 hours query for scanner to use
        queryScannerToUse(mContext.getApplicationContext());

        // set the default scanner. If something happens it will be overrided
        if (!mTemporaryUseScanV2) {
            // use falx scanner until we query for new value and everything is ok
            BDUtils.logToFirebase(mReporter, "set FALX scanner");

            // init the scanner
            ScannerHelper.saveScannerToUse(mContext, 1);

        } else {
            BDUtils.logToFirebase(mReporter, "reverting to legacy scanner");
            ScannerHelper.saveScannerToUse(mContext, 0);
        }

        // Reads back the choice just saved. An existing instance of the right type is kept rather
        // than rebuilt; the check is "not ScannerFalx" because ScannerFalx is itself a ScannerV2.
        if (ScannerHelper.getScannerToUse(mContext) == 0) {
            if (mScanner != null && !(mScanner instanceof ScannerFalx)) {
                BDUtils.logDebugDebug("INS", "already legacy scanner");
            } else {
                BDUtils.logDebugDebug("INS", "forcing scanner to use: legacy");
                BDUtils.reportToFirebase(mReporter, new RuntimeException("forcing scanner to use:legacy"));
                mScanner = new ScannerV2(mContext);
            }
        } else {
            // On the first run mScanner is null, so Falx is created without reporting a forced
            // switch.
            if (!(mScanner instanceof ScannerFalx)) {
                if (mScanner != null) {
                    BDUtils.logDebugDebug("INS", "forcing scanner to use: falx");
                    BDUtils.reportToFirebase(mReporter, new RuntimeException("forcing scanner to use: falx"));
                }
                mScanner = new ScannerFalx(mContext);
            } else {
                BDUtils.logDebugDebug("INS", "already using falx based scanner");
            }
        }

    }

    /**
     * Sets the server name used by the Falx cloud communication.
     */
    public static void setServerName(String serverName) {
        FalxCloudComm.setServerName(serverName);
    }

    public boolean GetOnInstallScanStatus() {
        // Each status getter is true only when both the licence module passed to moduleOK and the
        // stored setting allow it.
        return mLicValidator.moduleOK(8) && mSettings.GetOnInstallScanStatus();
    }

    public boolean GetOnMountScanStatus() {
        return mLicValidator.moduleOK(4) && mSettings.GetOnMountScanStatus();
    }

    public boolean GetScanAtBootStatus() {
        return mLicValidator.moduleOK(16) && mSettings.GetScanAtBootStatus();
    }

    public void ScanAll(IResponseScan callback) {
        // Scan calls go to whatever implementation mScanner holds at call time, so a
        // refreshScanner between calls can change the engine.
        mScanner.ScanAll(callback);
    }

    public void ScanAllPackages(IResponseScan callback) {
        mScanner.ScanAllPackages(callback);
    }

    public void ScanExternalStoragePackage(String path, IResponseScan callback) {
        mScanner.ScanExternalStoragePackage(path, callback);
    }

    public void ScanInstalledPackage(String packageName, IResponseScan callback) {
        mScanner.ScanInstalledPackage(packageName, callback);
    }

    public void ScanPackages(ArrayList<String> packages, IResponseScan callback) {
        mScanner.ScanPackages(packages, callback);
    }

    public void ScanStorage(IResponseScan callback) {
        mScanner.ScanStorage(callback);
    }

    public void SetOnInstallScanStatus(boolean status) {
        // mContext comes from the constructor, so for a constructed instance this guard does not
        // return early.
        if (mContext == null) {
            return;
        }
        mSettings.SetOnInstallScanStatus(status);
    }

    public void SetOnMountScanStatus(boolean status) {
        if (mContext == null) {
            return;
        }
        mSettings.SetOnMountScanStatus(status);
    }

    public void SetScanAtBootStatus(boolean status) {
        if (mContext == null) {
            return;
        }
        mSettings.SetScanAtBootStatus(status);
    }

    public void StopScan(IResponseScan callback) {
        mScanner.StopScan(callback);
    }

    /**
     * Removes all registrations done in {@link #initialize(Context)}
     */
    public void dispose() {

        // Stop listening to incoming upload requests from Katastif
        ScanReceiver.unregisterUploadRetry(mContext);

        // Disable INSTALL, ARRIVAL, ONCHARGING
        SetOnInstallScanStatus(false);
        SetOnMountScanStatus(false);
        setOnDownloadScanStatus(false);
        SetScanAtBootStatus(false);
        setScanStorageStatus(false);
        setUploadStatus(false);
        clearUploadDB();

        ApkFilesListener.Companion.unregisterApkFilesListener();

        sInstance = null;


    }

    /**
     * Fallback to the scanner v2 with support for telemetry due to an unexpected crash.
     *
     * @param exception - exception
     * @param lastFile  - last file under scanning
     */
    public void fallbackToV2(Throwable exception, String lastFile) {

        // Together with the timestamp, this makes a refreshScanner inside the window choose
        // legacy. mScanner itself is not replaced here.
        mTemporaryUseScanV2 = true;
        mTimeLastRevertV2 = DateTimeUtils.currentTimeMillis();

        // Posts a BDAVRevertScan event with the exception and last file on the default EventBus.
        EventBus.getDefault().post(new BDAVRevertScan(exception, lastFile));

        // send log post mortem to Firebase
        BDUtils.logToFirebase(mReporter, "reverting to legacy engine");
        BDUtils.logToFirebase(mReporter, BDUtils.getDeviceIDmd5(mContext, true).toLowerCase(Locale.ENGLISH));
        BDUtils.logToFirebase(mReporter, "last file:" + lastFile);

        // An exception without a message is replaced by a RuntimeException that names an
        // incomplete scan.
        if (exception.getMessage() == null) {
            BDUtils.reportToFirebase(mReporter, new RuntimeException(
                    "reverting to legacy scanner because of an incomplete scan"));
        } else {

            BDUtils.reportToFirebase(mReporter, exception);
        }

        SharedUtils.makeToastDebug(mContext, "Fallback to legacy scanner-v2");
        // Saving 0 means a later getScannerToUse read selects legacy even before refreshScanner
        // runs.
        ScannerHelper.saveScannerToUse(mContext, 0);
    }

    // SettingsManager methods

    public ICrashReporter getCrashReporter() {
        return mReporter;
    }

    public boolean getOnDownloadScanStatus() {
        return mLicValidator.moduleOK(16384) && mSettings.getOnDownloadScanStatus();
    }

    public boolean getScanStorageStatus() {
        return mLicValidator.moduleOK(16) && mSettings.getScanStorageStatus();
    }

    public int getScannerType() {
        // Returns 1 for the Falx-based scanner and 0 for any other, matching the values saved by
        // refreshScanner.
        return mScanner instanceof ScannerFalx ? 1 : 0;
    }

    /**
     * Returns false without a context; otherwise it logs the stored upload setting and returns it.
     */
    public boolean getUploadStatus() {
        if (mContext == null) {
            return false;
        }
        boolean status;
        status = mSettings.getUploadStatus();
        BDUtils.logDebugDebug("KATASTIF", "SETTING UPLOAD STATUS: " + status);

        return mSettings.getUploadStatus();
    }

    public boolean hasStoragePermission() {
        return Utils.hasStoragePermission(mContext);
    }

    public void setOnDownloadScanStatus(boolean status) {

        mSettings.setOnDownloadStatus(status);
    }

    public void setScanStorageStatus(boolean status) {
        if (mContext == null) {
            return;
        }
        mSettings.setScanStorageStatus(status);
    }

    public void setUploadStatus(boolean status) {
        if (mContext == null) {
            return;
        }
        mSettings.setUploadStatus(status);
    }

    /**
     * Starts the upload
     */
    public void startUpload() {

        // Delegates to the current implementation, like the scan calls.
        this.mScanner.startUpload();
    }
}
