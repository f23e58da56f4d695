/*
 * Turns reply messages from the scanning service into state updates on the ScannerV2 instance and
 * callbacks on the client's IResponseScan. Each message carries a request id in its bundle, which
 * is used to look up the callback registered for that scan. Progress, finish, single-result and
 * upload-request messages are told apart by message.what, and anything else goes to the base
 * Handler. Because the handler is bound to the main looper, all of this runs on the UI thread.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bd.android.shared.BDUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This handler runs in the UI Thread and processes the messages from the scanning service.
 */
class ScanResponseHandler extends Handler {
    protected Context mContext;
    protected ScannerV2 mScanner;
    protected SettingsManager mSettings;

    public ScanResponseHandler(Context context, ScannerV2 scanner) {
        // This one will end up on main looper
        super(Looper.getMainLooper());
        mScanner = scanner;
        mContext = context;
        mSettings = SettingsManager.getInstance(context);
    }

    @Override
    public void handleMessage(Message message) {
        Bundle b = message.getData();
        // Bundle.getInt returns 0 when the key is absent, so a message without request_id is
        // looked up as request 0.
        int requestId = b.getInt("request_id");

        switch (message.what) {
            case 3: { // scan progress
                int actionType = b.getInt("action_type");
                String packageAnalyzed = b.getString("package_analyzed");
                int progress = b.getInt("progress");

                IResponseScan responseScan = mScanner.getScanClient().getCallbackById(requestId);
                // once a previous scan duration is known, report the estimated progress instead
                if (mScanner.getLastScanDuration() > 0) {
                    progress = mScanner.getCurrentProgress(responseScan);
                }

                mScanner.lastActionType = actionType;
                mScanner.setLastPackageAnalyzed(packageAnalyzed);
                // Scanner state is updated even when no callback is found, so later queries see
                // the latest package and counts.
                mScanner.setScanCount(b.getInt("SCANNED_COUNT"), b.getInt("TO_SCAN_COUNT"));
                BDUtils.logToFirebase(Scanner.isInitialized() ? Scanner.getInstance().getCrashReporter() : null,
                        String.format(Locale.ENGLISH, "Scan progress message for req_id %d, actionType %d, package %s, progress %d", requestId, actionType, packageAnalyzed, progress));
                if (responseScan != null) {
                    // Both progress overloads are called: first with the scanned and total counts,
                    // then with the action type, package and progress.
                    responseScan.ResponseScanInProgress(b.getInt("SCANNED_COUNT"), b.getInt("TO_SCAN_COUNT"));
                    responseScan.ResponseScanInProgress(actionType, packageAnalyzed, progress);
                }
                break;
            }
            case 4: { // scan finished
                BDUtils.logToFirebase(Scanner.isInitialized() ? Scanner.getInstance().getCrashReporter() : null,
                        String.format(Locale.ENGLISH, "Scan finish message for req_id %d", requestId));

                // Results are read from the file for this request before the callback is released.
                // onScanFinished runs even when no callback is registered, but scanFinished is
                // called only when one was found.
                ArrayList<ResultInfo> results = Utils.readResultsFromFile(mContext, requestId);

                IResponseScan responseScan = mScanner.getScanClient().getCallbackById(requestId);

                mScanner.onScanFinished(responseScan);

                if (responseScan != null) {
                    responseScan.ResponseScanFinished(results);
                    mScanner.getScanClient().scanFinished(requestId);
                }

                break;
            }
            case 5: { // result for one package
                ResultInfo res = (ResultInfo) b.getSerializable("result");
                if(res != null) {
                    mScanner.addToUpload(res);
                }
                break;
            }
            case 6: { // upload request
                if (mSettings.getUploadStatus() && Utils.isNetworkNotMetered(mContext) && Utils.isBatteryCharged(mContext)) {
                    mScanner.startUpload();
                }
                break;
            }
            default: {
                super.handleMessage(message);
            }
        }
    }
}
