/*
 * Bound Android service that runs scan tasks on a shared cached thread pool and talks to its
 * client through Messengers. Incoming messages start a task for a request id, cancel it, or hand a
 * legacy scan result to the task waiting for it. Running tasks are kept in a map keyed by request
 * id. Each task gets a FalxGlueCallback tied to the client's reply Messenger, which adds
 * legacy-scan and revert requests to the base progress and finish messages. The antimalware engine
 * lives from onCreate to onDestroy.
 */
package com.lantavia.scanner.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.crash.ICrashReporter;
import com.lantavia.antimalware.falx.BDAVException;
import com.lantavia.antimalware.falx.BDAVSDK;
import com.lantavia.scanner.ResultInfo;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BDFalxService extends Service {

    /**
     * These codes sit in the 1000 range, apart from the 1–6 codes of BDScanService that this
     * handler also receives.
     */
    public static final int MSG_REVERT_SCAN_V2 = 1003;

    public static final int MSG_LEGACY_SCAN = 1004;
    public static final int MSG_LEGACY_SCAN_RESPONSE = 1005;

    /**
     * Shared by all instances. onCreate hands the current value to the engine, so setReporter has
     * to run before the service is created for the engine to get it.
     */
    private static ICrashReporter reporter;
    private static ExecutorService asyncExecutor = Executors.newCachedThreadPool();

    private static final String TAG = "ScannerFalx";


    /**
     * Request id to task; an entry is added on start and looked up on stop and on a legacy
     * response.
     */
    private ConcurrentHashMap<Integer, FalxScanningThread> hashMap;
    /**
     * Reply Messenger of the most recent start request; each new start overwrites it.
     */
    Messenger mCaller;

    private BDAVSDK mAVSDK;

    public static ICrashReporter getReporter() {
        return reporter;
    }

    Messenger mMessenger = new Messenger(new FalxScanRequestHandler());

    public class FalxScanRequestHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            Bundle data = message.getData();

            switch (message.what) {
                case BDScanService.MSG_START_SCAN:
                    // Captured here and read by startScan on the next lines to build the callback
                    // for this request.
                    mCaller = message.replyTo;
                    ScanRequestParams params = new ScanRequestParams(data);
                    BDUtils.logToFirebase(reporter, String.format(Locale.ENGLISH, "BDFalxService MSG_START_SCAN for %d", params.requestId));
                    startScan(params);
                    break;
                case BDScanService.MSG_STOP_SCAN:
                    // Stop messages are parsed with the full ScanRequestParams, but only the
                    // request id is used.
                    AbstractScanRequestParams abstractScanRequestParams = new ScanRequestParams(data);
                    BDUtils.logToFirebase(reporter, String.format(Locale.ENGLISH, "BDFalxService MSG_STOP_SCAN for %d", abstractScanRequestParams.requestId));
                    stopScan(abstractScanRequestParams.requestId);
                    break;
                // This is the client's answer to an earlier legacyScan call, and it is routed to
                // the task with the same request id.
                case MSG_LEGACY_SCAN_RESPONSE:
                    LegacyResponseParams legacyResponseParams = new LegacyResponseParams(data);
                    BDUtils.logToFirebase(reporter, String.format(Locale.ENGLISH, "BDFalxService MSG_LEGACY_SCAN_RESPONSE for %d", legacyResponseParams.requestId));
                    legacyScanResponse(legacyResponseParams.requestId, legacyResponseParams.result);
                    break;
                default:
                    super.handleMessage(message);
            }
        }
    }

    public BDFalxService() {
        hashMap = new ConcurrentHashMap<Integer, FalxScanningThread>();
    }

    public interface IFalxScanAccess extends BDScanService.IScanAccess {
        void legacyScan(ArrayList<String> paths);
        void revertScanner(Throwable throwable, String lastFileMd5, ArrayList<String> paths, int scanType);
    }

    public static class FalxGlueCallback extends BDScanService.GlueCallback implements IFalxScanAccess {

        public FalxGlueCallback(Context context, int scanRequestId, Messenger caller) {
            super(context, scanRequestId, caller);
        }

        public void legacyScan(ArrayList<String> paths) {
            // Asks the client to scan the given paths itself. Its answer returns as
            // MSG_LEGACY_SCAN_RESPONSE carrying this request id.
            Message msg = Message.obtain(null, MSG_LEGACY_SCAN, 0, 0);
            Bundle data = new Bundle();
            data.putInt("request_id", scanRequestId);
            data.putStringArrayList("target", paths);
            msg.setData(data);
            try {
                caller.send(msg);
            } catch (RemoteException e) {
                BDUtils.logDebugError(TAG, "legacyScan: RemoteException" + Log.getStackTraceString(e));
            }
        }

        public void revertScanner(Throwable throwable, String lastFileMd5, ArrayList<String> paths, int scanType) {
            Message msg = Message.obtain(null, MSG_REVERT_SCAN_V2, 0, 0);
            Bundle data = new Bundle();
            data.putInt("request_id", scanRequestId);
            // The Throwable is put in as a Serializable so it can travel in the Bundle to the
            // client, together with the last file's MD5, the targets, the scan type and this
            // process id.
            data.putSerializable("exception", throwable);
            data.putString("last_file_md5", lastFileMd5);
            data.putStringArrayList("target", paths);
            data.putInt("scan_type", scanType);
            data.putInt("PID", android.os.Process.myPid());
            msg.setData(data);
            try {
                caller.send(msg);
            } catch (RemoteException e) {
                BDUtils.logDebugError(TAG, "revertScanner: RemoteException" + Log.getStackTraceString(e));
            }
        }
    }

    private void startScan(ScanRequestParams params) {
        FalxGlueCallback callback = new FalxGlueCallback(BDFalxService.this, params.requestId, mCaller);

        FalxScanningThread currentScanningThread = new FalxScanningThread(this, params, callback);

        // The scan type decides what the task receives. Types 1 and 2 pass only the first package,
        // so packages must not be empty. Types 3 to 5 pass nothing, and type 6 passes every
        // package as a String array. Example: type 6 with packages [a, b] runs the task with {"a",
        // "b"}. Any other type builds the task but never starts it.
        switch (params.scanType) {
            case 1:
            case 2:
                currentScanningThread.executeOnExecutor(asyncExecutor, params.packages.get(0));
                break;
            case 3:
            case 4:
            case 5:
                currentScanningThread.executeOnExecutor(asyncExecutor);
                break;
            case 6:
                currentScanningThread.executeOnExecutor(asyncExecutor, (String[]) params.packages.toArray(new String[params.packages.size()]));
                break;
            default:
                break;
        }

        // Stored under its request id, which replaces any earlier task registered with the same
        // id.
        hashMap.put(params.requestId, currentScanningThread);
    }

    private void stopScan(int requestId) {
        FalxScanningThread scanningThread = hashMap.get(requestId);
        // cancel(true) also asks to interrupt the running worker; ids with no task are ignored.
        if (scanningThread != null)
            scanningThread.cancel(true);
    }

    private void legacyScanResponse(int requestId, ResultInfo resultInfo) {
        FalxScanningThread thread = hashMap.get(requestId);
        // A response for an id with no registered task is dropped.
        if (thread != null) {
            thread.onLegacyResponseReceived(resultInfo);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        BDUtils.logDebugDebug(TAG, "onBind done");
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // One engine per service instance, built with whatever reporter is set at this moment.
        // onDestroy releases it and ignores any BDAVException.
        mAVSDK = new BDAVSDK(this, reporter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mAVSDK != null) {
            try {
                mAVSDK.destroy();
            } catch (BDAVException e) {

            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again later.
        return false;
    }

    public static void setReporter(ICrashReporter r) {
        reporter = r;
    }
}
