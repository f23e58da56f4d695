package com.lantavia.scanner.server;

import android.content.Context;
import android.os.AsyncTask;

import com.bd.android.shared.BDHashing;
import com.lantavia.antimalware.falx.BDAVException;
import com.lantavia.antimalware.falx.BDAVSDK;
import com.lantavia.scanner.ResultInfo;
import com.lantavia.scanner.ScannerHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Falx scan of one request in the scanner process. Targets the engine cannot scan are handed to
 * the legacy scanner of the app process and their results awaited; an engine breakdown asks the
 * app to revert to the legacy scanner for the targets left. The scan is counted as started until it
 * ends here, so a killed scan shows up as incomplete.
 */
public class FalxScanningThread extends AsyncTask<String, Void, ArrayList<ResultInfo>> {

    private static final long LEGACY_WAIT_SECONDS = 60;

    private final Context mContext;
    private final ScanRequestParams mParams;
    private final BDFalxService.FalxGlueCallback mCallback;
    private final List<ResultInfo> mLegacyResults = new CopyOnWriteArrayList<>();
    private volatile CountDownLatch mLegacyLatch = null;

    public FalxScanningThread(Context context, ScanRequestParams params, BDFalxService.FalxGlueCallback callback) {
        mContext = context;
        mParams = params;
        mCallback = callback;
    }

    @Override
    protected ArrayList<ResultInfo> doInBackground(String... given) {
        ScannerHelper.persistScanStarted(mContext, BDAVSDK.getVersion());
        BDAVSDK engine = new BDAVSDK(mContext, BDFalxService.getReporter());
        ArrayList<String> targets = ScanningThread.getTargets(mContext, mParams.scanType,
                given != null ? Arrays.asList(given) : null);
        ArrayList<ResultInfo> results = new ArrayList<>();
        ArrayList<String> legacyTargets = new ArrayList<>();
        for (int i = 0; i < targets.size() && !isCancelled(); i++) {
            String target = targets.get(i);
            try {
                ResultInfo result = ScanningThread.scanTarget(mContext, engine, target);
                results.add(result);
                mCallback.addUploadRecord(result);
            } catch (BDAVException e) {
                legacyTargets.add(target);
            } catch (RuntimeException e) {
                String path = ScanningThread.getTargetPath(mContext, target);
                mCallback.revertScanner(e, path != null ? BDHashing.file_md5(path) : null,
                        new ArrayList<>(targets.subList(i, targets.size())), mParams.scanType);
                try {
                    engine.destroy();
                } catch (BDAVException ignored) {
                }
                return null;
            }
            ScanningThread.reportProgress(mCallback, target, i + 1, targets.size());
        }
        if (!legacyTargets.isEmpty() && !isCancelled()) {
            mLegacyLatch = new CountDownLatch(legacyTargets.size());
            mCallback.legacyScan(legacyTargets);
            try {
                mLegacyLatch.await(LEGACY_WAIT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            results.addAll(mLegacyResults);
        }
        try {
            engine.destroy();
        } catch (BDAVException ignored) {
        }
        return results;
    }

    /**
     * One legacy result per target; a result without a target (the legacy scanner refused the
     * request) answers for all of them.
     */
    public void onLegacyResponseReceived(ResultInfo resultInfo) {
        CountDownLatch latch = mLegacyLatch;
        if (resultInfo == null || latch == null) {
            return;
        }
        mLegacyResults.add(resultInfo);
        do {
            latch.countDown();
        } while (resultInfo.sPackage == null && latch.getCount() > 0);
    }

    /**
     * Null results mean the scan was handed over by revertScanner: the app reruns it, so nothing is
     * reported here.
     */
    @Override
    protected void onPostExecute(ArrayList<ResultInfo> results) {
        ScannerHelper.persistScanStopped(mContext);
        if (results != null) {
            mCallback.ResponseScanFinished(results);
        }
    }

    @Override
    protected void onCancelled(ArrayList<ResultInfo> results) {
        ScannerHelper.persistScanStopped(mContext);
        mCallback.ResponseScanFinished(ScanningThread.cancelledResult());
    }
}
