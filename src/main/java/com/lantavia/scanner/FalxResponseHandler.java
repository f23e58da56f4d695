package com.lantavia.scanner;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.lantavia.scanner.server.BDFalxService;

/**
 * Adds the two requests only the Falx service sends: revert to the legacy scanner after an engine
 * failure, and scan some targets with the legacy scanner. Everything else is handled as for V2.
 */
class FalxResponseHandler extends ScanResponseHandler {

    private final ScannerFalx mFalxScanner;

    public FalxResponseHandler(Context context, ScannerFalx scanner) {
        super(context, scanner);
        mFalxScanner = scanner;
    }

    @Override
    public void handleMessage(Message message) {
        Bundle b = message.getData();
        switch (message.what) {
            case BDFalxService.MSG_REVERT_SCAN_V2:
                mFalxScanner.revertScanner((Throwable) b.getSerializable("exception"),
                        b.getString("last_file_md5"),
                        b.getStringArrayList("target"),
                        b.getInt("PID"),
                        b.getInt("request_id"),
                        b.getInt("scan_type"));
                break;
            case BDFalxService.MSG_LEGACY_SCAN:
                mFalxScanner.legacyScan(b.getStringArrayList("target"), b.getInt("request_id"));
                break;
            default:
                super.handleMessage(message);
        }
    }
}
