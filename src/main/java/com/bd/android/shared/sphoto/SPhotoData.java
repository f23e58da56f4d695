package com.bd.android.shared.sphoto;

import com.bd.android.shared.crash.ICrashReporter;

import java.io.File;
import java.io.Serializable;

/**
 * Metadata of one snap photo, stored as JSON by SPhotoSettingsManager. The file lives in
 * SPhotoManager.getDir(). A null appName marks an anti-theft photo.
 */
public class SPhotoData implements Serializable {
    public String fileName;
    public long time;
    public String appName;
    public String packageName;
    public boolean showNotification;
    public boolean uploaded;
    private transient ICrashReporter mCrashReporter;

    public SPhotoData(ICrashReporter crashReporter) {
        mCrashReporter = crashReporter;
    }

    public File getFile() {
        return new File(SPhotoManager.getInstance().getDir(), fileName);
    }

    public long getTime() {
        return time;
    }
}
