/*
 * Deletes a file that plain File.delete cannot remove by going through a Storage Access Framework
 * tree URI. A subclass's delete stores the target in mFile and the listener in mCallback, then
 * calls deleteFile with a persisted grant or asks the host to launch an access intent;
 * onRequestAccessResult takes the granted URI, persists it and retries. deleteFile runs
 * deleteFromUri on a BdExecutorService and reports on the main looper, so mFile and mCallback must
 * be set before either entry point. REQUEST_CODE is static, so the subclass constructed last
 * decides which request code is matched.
 */
package com.bd.android.shared.fileaccess;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;

import com.bd.android.shared.asyncs.BdExecutorService;
import com.bd.android.shared.asyncs.IFutureListener;
import com.bd.android.shared.asyncs.INotifyingExecutorService;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public abstract class FileAccess {
    File mFile;
    protected Context mContext;
    private INotifyingExecutorService mExecutorService;
    protected FileAccessCallback mCallback;
    /**
     * Stays -1 until a subclass constructor assigns its own code, and is shared by every instance.
     */
    static int REQUEST_CODE = -1;

    public FileAccess(@NonNull Context context){
        mContext = context;
        mExecutorService = new BdExecutorService();
    }

    public abstract void delete(@NonNull File file, @NonNull FileAccessCallback callback);

    /**
     * The return value only says whether the URI fits mFile; when it does, the deletion is queued
     * and its outcome arrives later through mCallback.
     */
    public boolean deleteFile(final Uri uri){
        boolean canDeleteFile = isAppropriateRootUri(uri);
        if (canDeleteFile){
            mExecutorService.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return deleteFromAccess(FileAccess.this,uri);
                }
            }).setListener(new IFutureListener<Boolean>() {
                @Override
                public void onResult(Boolean aBoolean, int resultCode) {
                    // A nonzero resultCode from the executor counts as failure whatever the
                    // Boolean holds.
                    if (resultCode == 0 && aBoolean)
                        mCallback.onDeleteSuccess();
                    else mCallback.onDeleteFail();
                }
            }, Looper.getMainLooper());
        }
        return canDeleteFile;
    }

    /**
     * Accepts the URI only if the tree root's name appears as a whole directory segment of mFile's
     * path and the encoded path ends in %3A, an encoded ':'. With root name X,
     * "/storage/X/DCIM/a.jpg" passes the first test but "/storage/XY/a.jpg" does not.
     */
    public boolean isAppropriateRootUri(Uri uri){
        Uri treeUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
        String parentName = DocumentFile.fromTreeUri(mContext, treeUri).getName();
        if (mFile.getPath().contains("/" + parentName + "/")){
            return uri.getEncodedPath().matches(".*%3A$");
        }
        return false;
    }

    public boolean legacyDelete(File file){
        return file.delete();
    }

    public void onRequestAccessResult(int requestCode, int resultCode, Intent data){
        if (REQUEST_CODE == requestCode){
            if (mCallback == null){
                return;
            }
            if (resultCode == Activity.RESULT_OK){
                // Persisting the grant first lets later delete calls find this URI among the
                // persisted permissions without asking again.
                takeUriPermission(data.getData(),data.getFlags());
                // False means the chosen tree does not match mFile, so no async result will follow
                // and failure is reported here.
                boolean deleteFromAccess = FileAccess.this.deleteFile(data.getData());
                if (!deleteFromAccess){
                    mCallback.onDeleteFail();
                }
            }else mCallback.onDeleteFail();
        }
    }

    private void takeUriPermission(Uri uri, int flags) {
        int modeFlags = (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        final ContentResolver resolver = mContext.getContentResolver();
        // Only the read and write bits of the returned flags are kept for
        // takePersistableUriPermission.
        flags = flags & modeFlags;
        resolver.takePersistableUriPermission(uri, flags);
    }

    /**
     * Static bridge that lets the executor task reach the private deleteFromUri.
     */
    public static boolean deleteFromAccess(FileAccess thisClass, Uri uri) {
        return thisClass.deleteFromUri(uri);
    }

    /**
     * try to delete a document from its uri by walking the document tree down to the file
     */
    private boolean deleteFromUri(Uri uri){
        boolean delete = false;

        Uri treeUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
        DocumentFile root = DocumentFile.fromTreeUri(mContext, treeUri);
        String parentName = root.getName();
        String filePath = mFile.getPath();
        // Everything up to the first directory named after the root is stripped. For
        // "/storage/X/Pictures/a.jpg" with root "X", this leaves "/Pictures/a.jpg", which splits
        // into "", "Pictures", "a.jpg".
        filePath = filePath.substring(filePath.indexOf("/" + parentName + "/") + parentName.length() + 1);
        String[] pathToFile = filePath.split("/");

        DocumentFile document = root;
        // Each non-empty segment descends one level by listing the current document's children and
        // matching display names; the first match wins, and an unmatched segment ends the walk
        // with false.
        for (String path: pathToFile){
            if (!path.isEmpty()) {
                // query the children of the current document
                Context context = mContext;
                ContentResolver resolver = context.getContentResolver();
                Uri documentUri = document.getUri();
                Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(documentUri, DocumentsContract.getDocumentId(documentUri));
                ArrayList<Uri> childUris = new ArrayList<>();
                Cursor cursor = null;
                try {
                    // Children are queried by document ID only; a null cursor or failing query is
                    // logged, and whatever children were gathered by then are matched.
                    cursor = resolver.query(childrenUri, new String[]{"document_id"}, null, null, null);
                    while (cursor.moveToNext()) {
                        childUris.add(DocumentsContract.buildDocumentUriUsingTree(documentUri, cursor.getString(0)));
                    }
                } catch (Exception e) {
                    Log.w("DocumentFile", "Failed query: " + e);
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
                DocumentFile[] documents = new DocumentFile[childUris.size()];
                for (int i = 0; i < documents.length; i++) {
                    documents[i] = DocumentFile.fromTreeUri(context, childUris.get(i));
                }

                DocumentFile newDocument = null;
                for (DocumentFile doc : documents) {
                    if (path.equals(doc.getName())) {
                        newDocument = doc;
                        break;
                    }
                }
                if (newDocument == null) {
                    return delete;
                }
                document = newDocument;
            }
        }
        // If no segment moved the walk off the root, the root itself is never deleted.
        if (document.equals(root)){
            document = null;
        }

        if (document != null) {
            boolean deleted = false;
            // Provider exceptions are swallowed and count as not deleted.
            try{
                deleted = DocumentsContract.deleteDocument(mContext.getContentResolver(), document.getUri());
            }catch (Exception e){}
            if (deleted)
                delete = true;
        }

        return delete;
    }
}
