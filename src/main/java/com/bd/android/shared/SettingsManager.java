/*
 * Keeps the device id and the lab device id as strings in one private SharedPreferences file,
 * behind a lazily created singleton. initialize must run before the accessors, and each getter
 * returns null when its value was never set.
 */
package com.bd.android.shared;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings shared by the SDK modules, kept in the preferences file "bd.shared.settings".
 */
public class SettingsManager {
    private static final String PREFS_NAME = "bd.shared.settings";
    private static final String DEVICE_ID = "device_id";
    private static final String LAB_DEVICE_ID = "lab_device_id";
    private static SettingsManager mInstance = null;

    private final SharedPreferences mPrefs;

    private SettingsManager(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so concurrent first calls create only one instance; contexts passed to later
     * calls are ignored.
     */
    public static synchronized SettingsManager initialize(Context context) {
        if (mInstance == null) {
            mInstance = new SettingsManager(context);
        }
        return mInstance;
    }

    public String getDeviceID() {
        return mPrefs.getString(DEVICE_ID, null);
    }

    public void setDeviceID(String deviceId) {
        // apply writes to disk asynchronously, but getDeviceID sees the new value at once.
        mPrefs.edit().putString(DEVICE_ID, deviceId).apply();
    }

    public String getLabDeviceID() {
        return mPrefs.getString(LAB_DEVICE_ID, null);
    }

    public void setLabDeviceID(String labDeviceId) {
        mPrefs.edit().putString(LAB_DEVICE_ID, labDeviceId).apply();
    }
}
