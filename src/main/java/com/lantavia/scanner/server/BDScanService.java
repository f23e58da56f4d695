/*
 * Bound Android service that runs scan tasks for clients through Messengers. MSG_START_SCAN builds
 * a ScanningThread with a GlueCallback tied to the sender's replyTo, starts it on a shared cached
 * pool and records it by request id. MSG_STOP_SCAN cancels that task and forgets it. GlueCallback
 * turns the task's progress, finish and upload events into messages tagged with the request id and
 * sends them back to the client. onCreate prepares the scan cache folder and clears files left
 * from earlier runs.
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

import com.bd.android.shared.BDUtils;
import com.lantavia.scanner.IResponseScan;
import com.lantavia.scanner.ResultInfo;
import com.lantavia.scanner.Utils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BDScanService extends Service {

    /**
     * Clients send codes 1 and 2; GlueCallback sends codes 3 to 6 back.
     */
    public static final int MSG_START_SCAN	=	1;
    public static final int MSG_STOP_SCAN	    =	2;
    public static final int MSG_SCAN_PROGRESS	=	3;
    public static final int MSG_SCAN_FINISHED	=	4;
    public static final int MSG_SCAN_ADD_UPLOAD_RECORD	=	5;
    public static final int MSG_SCAN_START_UPLOAD	=	6;

    private static ExecutorService asyncExecutor = Executors.newCachedThreadPool();

    /**
     * Tasks are keyed by request id so a stop message can find the task to cancel.
     */
    private ConcurrentHashMap<Integer, ScanningThread> runningThreadsMap;

    public interface IScanAccess extends IResponseScan {
        void startUpload();
        void addUploadRecord(ResultInfo resultInfo);
    }

    public static class GlueCallback implements IScanAccess {
        protected Context mContext;
        int scanRequestId;
        Messenger caller;
        /**
         * Counts last set by the two-argument ResponseScanInProgress. They stay 0 until then and
         * are attached to every progress message.
         */
        private int mScannedCount = 0;
        private int mToScanCount = 0;

        public GlueCallback(Context context, int scanRequestId, Messenger caller) {
            this.mContext = context;
            this.scanRequestId = scanRequestId;
            this.caller = caller;
        }


        /**
         * With a null caller the message is dropped. A RemoteException from a gone client is
         * printed only when verbose logging is on.
         */
        public void ResponseScanInProgress(int actionType, String targetName, int percents) {
            Message msg = Message.obtain(null, MSG_SCAN_PROGRESS, 0, 0);
            Bundle data = new Bundle();
            data.putInt("request_id", scanRequestId);
            data.putInt("action_type", actionType);
            data.putString("package_analyzed", targetName);
            data.putInt("progress", percents);
            data.putInt("SCANNED_COUNT", mScannedCount);
            data.putInt("TO_SCAN_COUNT", mToScanCount);
            msg.setData(data);
            try {
                if (caller != null)
                    caller.send(msg);
            } catch (RemoteException e) {
                if (BDUtils.isVerboseLoggingEnabled())
                    e.printStackTrace();
            }
        }
        
        /**
         * Only stores the counts; nothing is sent until the next call of the other overload.
         */
        public void ResponseScanInProgress(int scannedCount, int toScanCount) {
            mScannedCount = scannedCount;
            mToScanCount = toScanCount;
        }

        public void ResponseScanFinished(ArrayList<ResultInfo> list) {
            Message msg = Message.obtain(null, MSG_SCAN_FINISHED, 0, 0);
            Bundle data = new Bundle();
            data.putInt("request_id", scanRequestId);

            // The result list is written to a file keyed by the request id, so the message itself
            // carries only the id.
            Utils.writeResultsToFile(mContext, scanRequestId, list);

            msg.setData(data);
            try {
                if (caller != null)
                    caller.send(msg);
            } catch (RemoteException e) {
                if (BDUtils.isVerboseLoggingEnabled())
                    e.printStackTrace();
            }
        }

        public void addUploadRecord(ResultInfo resultInfo) {
            // Only results with snd set are forwarded; the others produce no message.
            if (!resultInfo.snd)
                return;

            Message msg = Message.obtain(null, MSG_SCAN_ADD_UPLOAD_RECORD, 0, 0);
            Bundle data = new Bundle();
            data.putInt("request_id", scanRequestId);
            data.putSerializable("result", resultInfo);
            msg.setData(data);
            try {
                if (caller != null)
                    caller.send(msg);
            } catch (RemoteException e) {
                if (BDUtils.isVerboseLoggingEnabled())
                    e.printStackTrace();
            }
        }

        public void startUpload() {
            Message msg = Message.obtain(null, MSG_SCAN_START_UPLOAD, 0, 0);
            Bundle data = new Bundle();
            data.putInt("request_id", scanRequestId);
            msg.setData(data);
            try {
                if (caller != null)
                    caller.send(msg);
            } catch (RemoteException e) {
                if (BDUtils.isVerboseLoggingEnabled())
                    e.printStackTrace();
            }
        }
    }

    public class ScanRequestHandler extends Handler {
        private ScanRequestHandler() {}

    	@Override
    	public void handleMessage(Message msg) {
            Bundle data = msg.getData();

            // Every message is parsed as ScanRequestParams before its type is checked, including
            // the ones passed on to the superclass.
            ScanRequestParams params = new ScanRequestParams(data);

            if (msg.what == MSG_START_SCAN) {
                GlueCallback callback = new GlueCallback(BDScanService.this, params.requestId, msg.replyTo);
                
                ScanningThread currentScanningThread = new ScanningThread(BDScanService.this, params, callback);
                // The handler processes one message at a time, so a stop for this id cannot be
                // handled between starting the task and recording it.
                currentScanningThread.executeOnExecutor(asyncExecutor);

                runningThreadsMap.put(params.requestId, currentScanningThread);
            } else if (msg.what == MSG_STOP_SCAN){
                ScanningThread scanningThread = runningThreadsMap.get(params.requestId);
                if (scanningThread != null)
                    scanningThread.cancel(true);
                    
                // Removed even when no task was found, so a repeated stop finds nothing and does
                // nothing.
                runningThreadsMap.remove(params.requestId);
            } else {
				super.handleMessage(msg);
			}
    	}
    }
    
    private Messenger mMessenger = null;

    public BDScanService() {
        super();
        // The Handler is created here without a looper argument, so it uses the looper of the
        // thread that constructs the service.
        mMessenger = new Messenger(new ScanRequestHandler());
        runningThreadsMap = new ConcurrentHashMap<Integer, ScanningThread>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate(){
        // onCreate runs before any bind, so the scan folder exists and old scan files are gone
        // before the first request arrives.
        CacheDir.initScanning(this);
    }
}
