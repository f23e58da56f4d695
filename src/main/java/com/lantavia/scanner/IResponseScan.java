package com.lantavia.scanner;

import java.util.ArrayList;

/**
 * Callback of a scan request. The count overload has a default, so implementers that do not track
 * counts need not override it.
 */
public interface IResponseScan {

    void ResponseScanFinished(ArrayList<ResultInfo> resultScan);

    void ResponseScanInProgress(int actionType, String packageAnalyzed, int progress);

    default void ResponseScanInProgress(int scannedCount, int toScanCount) {
    }
}
