/*
 * Runs scans through BDFalxService with a ScanClient and a FalxResponseHandler, and recovers from
 * a Falx failure by moving to the legacy scanner. revertScanner tells Scanner to fall back, marks
 * every pending request finished, kills the scanning process, then posts a runnable on the main
 * thread. The runnable polls until that process is gone and reruns each pending request with a new
 * ScannerV2 that reuses the existing progress timers. legacyScan runs a ScannerV2 package scan and
 * sends each result to BDFalxService under the given request id.
 */
package com.lantavia.scanner;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.bd.android.shared.BDUtils;
import com.lantavia.scanner.server.BDFalxService;
import com.lantavia.scanner.server.LegacyResponseParams;
import com.lantavia.scanner.server.ScanRequestParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class ScannerFalx extends ScannerV2 {

    private static String TAG = "ScannerFalx";

    private static final int PROCESS_CHECK_DELAY = 500;
    /**
     * Stage bits combined into the presets below: NO_FILTER is 0x3, FULL is 0x7, FAST is 0x1 and
     * ONLY_STAGE_2 is 0x2.
     */
    public static final int FALX_SCAN_FLAG_STAGE_1 = 0x1;
    public static final int FALX_SCAN_FLAG_STAGE_2 = 0x2;
    public static final int FALX_SCAN_FLAG_STAGE_FILTER = 0x4;

    public static final int FALX_SCAN_NO_FILTER = FALX_SCAN_FLAG_STAGE_1 | FALX_SCAN_FLAG_STAGE_2;
    public static final int FALX_SCAN_ONLY_STAGE_2 = FALX_SCAN_FLAG_STAGE_2;
    public static final int FALX_SCAN_FULL = FALX_SCAN_NO_FILTER | FALX_SCAN_FLAG_STAGE_FILTER;
    public static final int FALX_SCAN_FAST = FALX_SCAN_FLAG_STAGE_1;
    private static final boolean DEBUG = false;

    /**
     * Starts at FULL (0x7) and is returned by getScanFlags.
     */
    int mScanFlags = FALX_SCAN_FULL;
    private static final int BUFF_SIZE = 4096;
    /**
     * Bound to the main looper, so RevertedScannerRunnable runs and re-posts itself on the main
     * thread.
     */
    private Handler mUiHandler;
    /**
     * Set when the runnable starts legacy rescans; StopScan stops it and clears it.
     */
    private ScannerV2 revertedScanner = null;

    public ScannerFalx(Context context) {
        super(context);
        mUiHandler = new Handler(Looper.getMainLooper());
    }

    private void cancelScan(IResponseScan callback) {
        // Hands the callback a single result whose code is -308; a null callback gets nothing.
        BDUtils.logDebugDebug(TAG, "cancelling scan with FALX. callback=" + callback);

        if (callback != null) {
            ArrayList<ResultInfo> results = new ArrayList<>();
            ResultInfo result = new ResultInfo();
            result.result = -308;
            results.add(result);
            callback.ResponseScanFinished(results);
        }
    }

    @Override
    public void StopScan(IResponseScan callback) {
        // Stops the Falx scan first, then any legacy rescan started after a revert.
        super.StopScan(callback);
        if (this.revertedScanner != null) {
            this.revertedScanner.StopScan(callback);
            this.revertedScanner = null;
        }
    }

    @Override
    public int getScanFlags() {
        return mScanFlags;
    }

    @Override
    public ScanClient initScanClient() {
        return new ScanClient<>(mContext, new FalxResponseHandler(mContext, this), BDFalxService.class);
    }

    /**
     * Progress reports from the legacy scan are ignored. On completion the service is bound and
     * each result goes out as a message with what 1005, carrying the request id, and the binding
     * is then released.
     */
    public void legacyScan(final ArrayList<String> packages, final int reqId) {
        BDUtils.logDebugDebug(TAG, "Starting legacy scanning...");
        BDUtils.logToFirebase(Scanner.getInstance().getCrashReporter(), "Starting legacy scan...");

        final ScannerV2 legacyScanner = new ScannerV2(mContext);

        legacyScanner.ScanPackages(packages, new IResponseScan() {

            @Override
            public void ResponseScanFinished(final ArrayList<ResultInfo> resultScan) {
                BDUtils.logDebugDebug(TAG, "Returned from legacy scanning...");
                // BIND_AUTO_CREATE starts the service when it is not already running.
                mContext.bindService(new Intent(mContext, BDFalxService.class), new ServiceConnection() {

                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
                        Messenger serviceMessenger = new Messenger(serviceBinder);

                        for (ResultInfo result : resultScan) {
                            LegacyResponseParams params = new LegacyResponseParams(reqId, result);
                            Message msg = Message.obtain(null, 1005, 0, 0);
                            msg.setData(params.toBundle());
                            try {
                                // A failed send is logged and the loop moves on, so the remaining
                                // results are still delivered.
                                serviceMessenger.send(msg);
                            } catch (RemoteException e) {
                                BDUtils.logDebugError(TAG, "onServiceConnected: ResponseScanFinished messenger.send() RemoteException");
                                BDUtils.logDebugError(TAG, Log.getStackTraceString(e));
                            }
                        }
                        BDUtils.logDebugDebug(TAG, "onServiceConnected: mContext.unbindService(this)");
                        // Unbinding happens only after every result is sent; an empty result list
                        // still binds and unbinds.
                        mContext.unbindService(this);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                        BDUtils.logDebugDebug(TAG, "onServiceDisconnected ResponseScanFinished");
                    }
                }, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void ResponseScanInProgress(int result, String packageName, int count) {
            }
        });
    }

    public void revertScanner(Throwable t, String lastFile, ArrayList<String> packages, int pid, int reqId, int scanType) {
        BDUtils.logToFirebase(Scanner.getInstance().getCrashReporter(), "Reverting scanner...");

        // Runs first so the legacy choice is saved before the pending requests are closed.
        Scanner.getInstance().fallbackToV2(t, lastFile);

        // A copy taken before the requests are finished, so the runnable works from the request
        // set as it stood at the failure.
        ConcurrentHashMap scanRequestsListCopy = getScanClient().getScanRequestsCloneList();

        Set<Integer> reqs = scanRequestsListCopy.keySet();
        Iterator<Integer> i = reqs.iterator();

        while (i.hasNext()) {
            int rid = i.next();
            mScanClient.scanFinished(rid);
        }

        // Kills the scanning process by its pid; the posted runnable then waits until that pid is
        // no longer listed.
        Process.killProcess(pid);

        RevertedScannerRunnable revertedScanner = new RevertedScannerRunnable(pid, reqs, scanRequestsListCopy, reqId, packages, scanType, getProgressTimerMap());

        mUiHandler.post(revertedScanner);

    }

    /**
     * Holds what one revert needs: the failed process id, the pending request ids and connections,
     * the failing request's own package list and scan type, and the progress timers to reuse.
     */
    public class RevertedScannerRunnable implements Runnable {

        int processId;
        Set<Integer> requests;
        int requestId;
        int scanType;
        ArrayList<String> packagesToScan;
        private ConcurrentHashMap<IResponseScan, ProgressTimer> falxScanProgressTimers;
        ConcurrentHashMap scanRequestsList;

        public RevertedScannerRunnable(int process,
                                       Set<Integer> requests,
                                       ConcurrentHashMap scanRequestsList,
                                       int requestId,
                                       ArrayList<String> packagesToScan,
                                       int scanType,
                                       ConcurrentHashMap<IResponseScan, ProgressTimer> falxScanProgressTimers) {
            this.processId = process;
            this.requests = requests;
            this.scanRequestsList = scanRequestsList;
            this.requestId = requestId;
            this.packagesToScan = packagesToScan;
            this.scanType = scanType;
            this.falxScanProgressTimers = falxScanProgressTimers;
        }

        /**
         * Re-posts itself every PROCESS_CHECK_DELAY (500 ms) with no retry limit; for example, a
         * pid still listed at T is checked again at T+500 ms.
         */
        @Override
        public void run() {

            // wait until the scanning process has died before rescanning with the legacy scanner
            if (!scanningProcessDied(processId)) {
                // check again later
                mUiHandler.postDelayed(this, PROCESS_CHECK_DELAY);
            } else {
                revertedScanner = new ScannerV2(mContext);
                // Reusing the Falx progress timers lets callers keep their progress reporting
                // across the switch, and the scan duration update is turned off for these rescans.
                revertedScanner.addProgressTimerMap(falxScanProgressTimers);
                revertedScanner.disableScanDurationUpdate();

                for (int rid : requests) {
                    // Each value in the copied map is expected to be a ScanServiceConnection
                    // carrying the caller's callback and request params.
                    ScanServiceConnection connection = (ScanServiceConnection) scanRequestsList.get(rid);
                    ArrayList<String> packages = null;
                    IResponseScan callback = connection.callback;

                    // Only the failing request uses the package list passed to revertScanner;
                    // every other request rescans the packages stored in its own params.
                    if (requestId == rid) {
                        packages = packagesToScan;
                    } else {
                        ScanRequestParams requestParams = (ScanRequestParams) (connection.params);
                        packages = requestParams.packages;
                    }

                    // A request with no package list, or the failing request with scan type 5, is
                    // rerun as a full scan.
                    if (packages == null || (requestId == rid && scanType == 5)) {
                        revertedScanner.ScanAll(callback);
                    } else {
                        revertedScanner.ScanPackages(packages, callback);
                    }
                }

                // Clears only the copy, so this runnable holds no requests after starting the
                // rescans.
                scanRequestsList.clear();
            }
        }

        /**
         * Treats the process as dead as soon as its pid is absent from getRunningAppProcesses.
         */
        public boolean scanningProcessDied(int process) {

            // the process is dead when it is no longer among the running processes
            ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningAppProcessInfo> l = manager.getRunningAppProcesses();

            for (RunningAppProcessInfo pi : l) {

                if (pi.pid == process) {
                    return false;
                }
            }
            return true;
        }

    }
}
