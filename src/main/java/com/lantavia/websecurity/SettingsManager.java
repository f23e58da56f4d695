/*
 * Wraps the process-wide SharedPreferences file that holds the on/off flag for web security,
 * behind a lazily created singleton. When the singleton is built, it copies a string flag from an
 * older preferences file into the boolean key and then deletes the old key. Because the old key is
 * removed, this copy happens at most once per stored value.
 */
package com.lantavia.websecurity;

import android.content.Context;
import android.content.SharedPreferences;

class SettingsManager {

    // Name of the legacy settings file
    private static final String OLD_BD_FILE_SETTINGS = "LANTAVIA_SETTINGS";

    private static final String OLD_PREF_WEB_SECURITY_STATUS = "WEB_SECURITY_STATUS";

    /**
     * The static instance keeps the Context from the first successful getInstance call for as long
     * as the process runs.
     */
    private static SettingsManager mInstance = null;
    private Context mContext = null;
    private SharedPreferences mPrefs = null;

    private SettingsManager(Context context) {
        mContext = context;

        mPrefs = mContext.getSharedPreferences(Constants.GLOBAL_SETTINGS.WEB_SECURITY_SDK_SETTINGS, 0);

        saveOldSettings();
    }

    /**
     * Returns null only when no instance exists yet and context is null. Once an instance exists,
     * the context argument is ignored.
     */
    public static synchronized SettingsManager getInstance(Context context) {
        if (mInstance == null) {
            if (context == null) {
                return null;
            }

            mInstance = new SettingsManager(context);
        }

        return mInstance;
    }

    private void saveOldSettings() {
        SharedPreferences mOldPrefs;

        mOldPrefs = mContext.getSharedPreferences(OLD_BD_FILE_SETTINGS, 0);

        if (mOldPrefs == null) {
            return;
        }

        // Only the exact string "OFF" maps to false. Any other stored value, including an empty
        // string, enables the flag.
        if (mOldPrefs.contains(OLD_PREF_WEB_SECURITY_STATUS)) {
            String mStatus = mOldPrefs.getString(OLD_PREF_WEB_SECURITY_STATUS, "");
            if(mStatus.equals("OFF")) {
                setWebSecurityStatus(false);
            } else {
                setWebSecurityStatus(true);
            }

            //remove old value
            mOldPrefs.edit().remove(OLD_PREF_WEB_SECURITY_STATUS).apply();
        }
    }

    public synchronized boolean getWebSecurityStatus() {
        // Returns false when the key has never been written.
        return mPrefs.getBoolean(Constants.GLOBAL_SETTINGS.WEB_SECURITY_STATUS, false);
    }

    public synchronized void setWebSecurityStatus(boolean newWebSecurityStatus) {
        // apply() updates the in-memory value at once and writes it to disk in the background.
        mPrefs.edit().putBoolean(Constants.GLOBAL_SETTINGS.WEB_SECURITY_STATUS, newWebSecurityStatus).apply();
    }
}
