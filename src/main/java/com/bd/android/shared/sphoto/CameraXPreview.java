/*
 * Claims a shared flag so that only one capture runs. Once the camera provider is ready, it binds
 * a preview and an image-capture use case to the front camera and saves one JPEG to the file named
 * by the photo metadata. After the image is saved, it records the metadata, queues an upload when
 * uploads are enabled, and finishes; a bind or capture failure also finishes. onDestroy releases
 * the flag only if this instance took it.
 */
package com.bd.android.shared.sphoto;

import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.databinding.SphotoActivityBinding;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Takes one photo of the intruder with the front camera, stores it through SPhotoManager and
 * closes. The extra "package_name" names the locked app, none for the device lock.
 */
public class CameraXPreview extends ComponentActivity {
    private static final String TAG = SPhotoManager.DBG_TAG_SPHOTO + "camera";
    /**
     * Set only after this instance wins the compareAndSet, so an activity that finishes early
     * never releases a claim held by another.
     */
    private boolean mOwnsSurface = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SPhotoManager manager = SPhotoManager.getInstance();
        // Only one capture at a time.
        if (manager == null || !manager.hasCameraPermission() || !SPhotoManager.surfaceActiveLock.compareAndSet(false, true)) {
            finish();
            return;
        }
        mOwnsSurface = true;
        final SphotoActivityBinding binding = SphotoActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Created before the camera is ready, so the output file is fixed before takePhoto runs. A
        // missing extra passes null.
        final SPhotoData photo = manager.createPhotoMetadata(getIntent().getStringExtra("package_name"));
        final ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor because bindToLifecycle must be called on the
        // main thread.
        providerFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider provider = providerFuture.get();
                    Preview preview = new Preview.Builder().build();
                    preview.setSurfaceProvider(binding.unlockFrame.getSurfaceProvider());
                    ImageCapture imageCapture = new ImageCapture.Builder()
                            .setJpegQuality(SPhotoManager.IMG_QUALITY_COMPRESSION)
                            .build();
                    // The provider is process-wide, so use cases bound earlier are cleared before
                    // the front camera is bound.
                    provider.unbindAll();
                    // Binding to this activity's lifecycle releases the camera when the activity
                    // is destroyed.
                    provider.bindToLifecycle(CameraXPreview.this, CameraSelector.DEFAULT_FRONT_CAMERA, preview, imageCapture);
                    takePhoto(manager, imageCapture, photo);
                } catch (Exception e) {
                    BDUtils.logDebugError(TAG, "camera bind failed: " + Log.getStackTraceString(e));
                    finish();
                }
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void takePhoto(final SPhotoManager manager, ImageCapture imageCapture, final SPhotoData photo) {
        ImageCapture.OutputFileOptions options = new ImageCapture.OutputFileOptions.Builder(photo.getFile()).build();
        imageCapture.takePicture(options, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                // Passes 1 when appName is null and 0 otherwise; UploadTask computes the same
                // value when it saves again after an upload.
                manager.savePhotoMetadata(photo, photo.appName == null ? 1 : 0);
                if (manager.isUploadEnabled()) {
                    // The upload is queued on another thread, so finish does not wait for it.
                    manager.uploadPhoto(photo);
                }
                finish();
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                // There is no retry: the activity closes, and onDestroy frees the flag.
                BDUtils.logDebugError(TAG, "capture failed: " + exception.getMessage());
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mOwnsSurface) {
            // Lets the next CameraXPreview win the compareAndSet.
            SPhotoManager.surfaceActiveLock.set(false);
        }
    }
}
