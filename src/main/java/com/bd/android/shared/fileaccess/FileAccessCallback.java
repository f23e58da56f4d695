package com.bd.android.shared.fileaccess;

import android.content.Intent;

/**
 * Outcome of a FileAccess delete. onRequestAccess asks the host to start the intent for a result
 * and pass it back to FileAccess.onRequestAccessResult.
 */
public interface FileAccessCallback {
    void onDeleteSuccess();

    void onDeleteFail();

    void onRequestAccess(Intent intent, int requestCode, boolean mustAsk);
}
