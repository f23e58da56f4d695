/*
 * Deletes files on removable storage through a user-granted document tree, using request code 101.
 * delete first tries File.delete; for a removable volume it then tries each persisted tree grant
 * through deleteFile and, if none fits, asks the caller to launch a tree picker, while
 * non-removable files fail at once.
 */
package com.bd.android.shared.fileaccess;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.os.Environment;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.List;

public class SafFileAccess extends FileAccess{

    public SafFileAccess(@NonNull Context context) {
        super(context);
        // Overwrites the static code shared with SdaFileAccess.
        REQUEST_CODE = 101;
    }

    @Override
    public void delete(@NonNull File file, @NonNull FileAccessCallback callback) {
        if (legacyDelete(file)){
            callback.onDeleteSuccess();
        }else{
            boolean removable;
            try {
                // A path on no known volume makes this throw IllegalArgumentException; that case
                // counts as non-removable and fails.
                removable = Environment.isExternalStorageRemovable(file);
            } catch (IllegalArgumentException e) {
                removable = false;
            }
            if (removable){
                mFile = file;
                mCallback = callback;
                List<UriPermission> persistedUriPermissions = mContext.getContentResolver().getPersistedUriPermissions();
                for (UriPermission permission : persistedUriPermissions) {
                    // The first grant that matches mFile starts the async delete, whose result
                    // reaches callback later, so nothing more happens here.
                    boolean canDeleteFile = deleteFile(permission.getUri());
                    if (canDeleteFile)
                        return;
                }
                callback.onRequestAccess(buildIntent(),REQUEST_CODE,true);
            }else{
                callback.onDeleteFail();
            }
        }
    }

    private Intent buildIntent(){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // Asks the system picker to show advanced storage roots.
        intent.putExtra("android.content.extra.SHOW_ADVANCED",true);
        return intent;
    }
}
