/*
 * Stores a JSON account source, six on/off switches and three long values in one app-private
 * SharedPreferences file, through a lazily created process-wide instance. Each setter writes with
 * apply, so a read that follows in the same process sees the new value at once while the disk
 * write may still be pending. The long values read as 0 until they are set, and this class does
 * not fix their unit.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scanner SDK settings, kept in a private preferences file. Every switch is off until set.
 */
class SettingsManager {

    /**
     * Renaming this file or any key below leaves the values already stored under the old name
     * unread.
     */
    private static final String PREFS_NAME = "scanner_sdk_settings";

    private static final String KEY_ACCOUNT_SOURCE = "account_source";
    private static final String KEY_ON_INSTALL_SCAN = "on_install_scan";
    private static final String KEY_ON_MOUNT_SCAN = "on_mount_scan";
    private static final String KEY_ON_DOWNLOAD_SCAN = "on_download_scan";
    private static final String KEY_SCAN_AT_BOOT = "scan_at_boot";
    private static final String KEY_SCAN_STORAGE = "scan_storage";
    private static final String KEY_UPLOAD = "upload";
    private static final String KEY_LAST_QUERY_SCANNER_TO_USE = "last_query_scanner_to_use";
    private static final String KEY_LAST_SCAN_DURATION = "last_scan_duration";
    private static final String KEY_LAST_BOOT = "last_boot";

    /**
     * Guarded by the synchronized getInstance, so concurrent first calls still create a single
     * instance.
     */
    private static SettingsManager sInstance = null;

    private final SharedPreferences mPrefs;

    private SettingsManager(Context context) {
        // Only the preferences object is kept, not the context that was passed in.
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SettingsManager getInstance(Context context) {
        if (sInstance == null) {
            // Later calls return this instance and ignore their context argument.
            sInstance = new SettingsManager(context);
        }
        return sInstance;
    }

    /**
     * A null source removes the stored one.
     */
    public void setAccountSource(JSONObject json) {
        if (json == null) {
            mPrefs.edit().remove(KEY_ACCOUNT_SOURCE).apply();
        } else {
            // Stored as JSON text; getAccountSource parses it into a new object on each call.
            mPrefs.edit().putString(KEY_ACCOUNT_SOURCE, json.toString()).apply();
        }
    }

    public JSONObject getAccountSource() {
        String json = mPrefs.getString(KEY_ACCOUNT_SOURCE, null);
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // Stored text that no longer parses reads as null, the same as no source, and it stays
            // stored until replaced or removed.
            return null;
        }
    }

    public boolean GetOnInstallScanStatus() {
        return mPrefs.getBoolean(KEY_ON_INSTALL_SCAN, false);
    }

    public void SetOnInstallScanStatus(boolean status) {
        mPrefs.edit().putBoolean(KEY_ON_INSTALL_SCAN, status).apply();
    }

    public boolean GetOnMountScanStatus() {
        return mPrefs.getBoolean(KEY_ON_MOUNT_SCAN, false);
    }

    public void SetOnMountScanStatus(boolean status) {
        mPrefs.edit().putBoolean(KEY_ON_MOUNT_SCAN, status).apply();
    }

    public boolean GetScanAtBootStatus() {
        return mPrefs.getBoolean(KEY_SCAN_AT_BOOT, false);
    }

    public void SetScanAtBootStatus(boolean status) {
        mPrefs.edit().putBoolean(KEY_SCAN_AT_BOOT, status).apply();
    }

    public boolean getOnDownloadScanStatus() {
        return mPrefs.getBoolean(KEY_ON_DOWNLOAD_SCAN, false);
    }

    /**
     * Writes the same key that getOnDownloadScanStatus reads, although the two method names
     * differ.
     */
    public void setOnDownloadStatus(boolean status) {
        mPrefs.edit().putBoolean(KEY_ON_DOWNLOAD_SCAN, status).apply();
    }

    public boolean getScanStorageStatus() {
        return mPrefs.getBoolean(KEY_SCAN_STORAGE, false);
    }

    public void setScanStorageStatus(boolean status) {
        mPrefs.edit().putBoolean(KEY_SCAN_STORAGE, status).apply();
    }

    public boolean getUploadStatus() {
        return mPrefs.getBoolean(KEY_UPLOAD, false);
    }

    public void setUploadStatus(boolean status) {
        mPrefs.edit().putBoolean(KEY_UPLOAD, status).apply();
    }

    /**
     * 0 means no value has been recorded yet.
     */
    public long getLastQueryScannerToUseTimestamp() {
        return mPrefs.getLong(KEY_LAST_QUERY_SCANNER_TO_USE, 0L);
    }

    public void setLastQueryScannerToUseTimestamp(long timestamp) {
        mPrefs.edit().putLong(KEY_LAST_QUERY_SCANNER_TO_USE, timestamp).apply();
    }

    public long getLastScanDuration() {
        return mPrefs.getLong(KEY_LAST_SCAN_DURATION, 0L);
    }

    public void setLastScanDuration(long duration) {
        mPrefs.edit().putLong(KEY_LAST_SCAN_DURATION, duration).apply();
    }

    public long GetLastBootTimestamp() {
        return mPrefs.getLong(KEY_LAST_BOOT, 0L);
    }

    public void setLastBootTimestamp(long timestamp) {
        mPrefs.edit().putLong(KEY_LAST_BOOT, timestamp).apply();
    }
}
