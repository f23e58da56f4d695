/*
 * Deletes a file on a secondary storage volume by asking for access to that volume, using request
 * code 102. After File.delete fails, a mounted non-primary volume produces an access intent for
 * the caller to launch, with the last argument saying whether no persisted grant already matches
 * the file. Primary volumes and files outside any volume are passed to SafFileAccess, while an
 * unmounted volume or a missing StorageManager fails.
 */
package com.bd.android.shared.fileaccess;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.List;

public class SdaFileAccess extends FileAccess{

    public SdaFileAccess(@NonNull Context context) {
        super(context);
        REQUEST_CODE = 102;
    }

    @Override
    public void delete(@NonNull File file, @NonNull FileAccessCallback callback) {
        if (legacyDelete(file)){
            callback.onDeleteSuccess();
        }else{
            Intent intent = null;
            StorageManager storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
            if (storageManager != null) {
                StorageVolume storageVolume = storageManager.getStorageVolume(file);
                // getStorageVolume gives null for a file outside every volume; that case, like the
                // primary volume, goes to SafFileAccess.
                if (storageVolume != null && !storageVolume.isPrimary()) {
                    if (Environment.MEDIA_MOUNTED.equals(storageVolume.getState())) {
                        boolean canDeleteFile = false;
                        mFile = file;
                        mCallback = callback;
                        List<UriPermission> persistedUriPermissions = mContext.getContentResolver().getPersistedUriPermissions();
                        // Grants are only checked here, unlike SafFileAccess, which starts the
                        // delete; a match only sets the flag passed on below.
                        for (UriPermission permission : persistedUriPermissions) {
                            canDeleteFile = isAppropriateRootUri(permission.getUri());
                            if (canDeleteFile)
                                break;
                        }
                        // Access is first sought for the file's parent directory, then for the
                        // whole volume if that gives null.
                        intent = storageVolume.createAccessIntent(file.getParent());
                        if (intent == null) {
                            intent = storageVolume.createAccessIntent(null);
                        }
                        // createAccessIntent gives null from API 29 on; the volume's tree picker
                        // takes its place there.
                        if (intent == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            intent = storageVolume.createOpenDocumentTreeIntent();
                        }
                        // If every attempt gave null, the callback receives a null intent.
                        callback.onRequestAccess(intent, REQUEST_CODE, !canDeleteFile);
                    } else {
                        callback.onDeleteFail();
                    }
                }else {
                    // Constructing this SafFileAccess retries File.delete and also sets the shared
                    // REQUEST_CODE to 101, which later results must then carry.
                    new SafFileAccess(mContext).delete(file, callback);
                }
            }else{
                callback.onDeleteFail();
            }
        }
    }
}
