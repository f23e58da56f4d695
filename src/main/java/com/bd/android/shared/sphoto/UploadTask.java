/*
 * Handles photo uploads one after another on its own looper thread. The call order is: start the
 * thread, call initHandler, call postPhotoUpload for each photo, then call dispose to stop. Each
 * upload decodes the file to a bitmap and sends it with the stored source. On HTTP 200 it marks
 * the photo uploaded and saves its metadata again, so the photo is not sent twice.
 */
package com.bd.android.shared.sphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.cloudcom.BdCloudCommResponse;
import com.bd.android.shared.cloudcom.KatastifImageUploader;
import com.bd.android.shared.crash.ICrashReporter;

import org.json.JSONObject;

/**
 * Background thread that uploads snap photos, one at a time, to Katastif storage.
 */
class UploadTask extends HandlerThread {
    private static final String TAG = SPhotoManager.DBG_TAG_SPHOTO + "upload";
    private ICrashReporter mCrashReporter;
    private Handler mHandler;

    UploadTask(Context context, ICrashReporter crashReporter) {
        super("SPhotoUploadTask");
        mCrashReporter = crashReporter;
    }

    /**
     * Needs the thread started; waits for its looper.
     */
    void initHandler() {
        if (mHandler == null) {
            // getLooper blocks until the started thread has prepared its looper.
            mHandler = new Handler(getLooper());
        }
    }

    void postPhotoUpload(final SPhotoData photo) {
        // Posts made before initHandler or after dispose are dropped silently.
        if (mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                upload(photo);
            }
        });
    }

    private void upload(SPhotoData photo) {
        SPhotoManager manager = SPhotoManager.getInstance();
        // These checks run on the upload thread when the task executes. They skip photos already
        // uploaded, photos queued before uploads were turned off, and files deleted in the
        // meantime.
        if (manager == null || photo.uploaded || !manager.isUploadEnabled() || !photo.getFile().exists()) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getFile().getAbsolutePath());
        // A file that cannot be decoded gives null and is skipped without being marked.
        if (bitmap == null) {
            return;
        }
        JSONObject source = SPhotoSettingsManager.getSource();
        try {
            BdCloudCommResponse response = KatastifImageUploader.INSTANCE.upload(SPhotoManager.SP_CATEGORY, bitmap,
                    source != null ? source : new JSONObject());
            // Any other code leaves uploaded false, so a later post tries the photo again.
            if (response.getHttpResponseCode() == 200) {
                photo.uploaded = true;
                manager.savePhotoMetadata(photo, photo.appName == null ? 1 : 0);
            }
        } catch (Exception e) {
            BDUtils.logDebugError(TAG, "upload failed: " + Log.getStackTraceString(e));
            BDUtils.reportToFirebase(mCrashReporter, e);
        }
    }

    void dispose() {
        // quitSafely lets messages already due run before the looper stops. Clearing the handler
        // turns later posts into no-ops.
        quitSafely();
        mHandler = null;
        mCrashReporter = null;
    }
}
