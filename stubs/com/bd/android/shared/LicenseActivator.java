/*
 * Stand-in for the vendor SDK licence service (licence validation of the "sdk" settings string
 * against the vendor's licence server), which cannot be had. It always refuses: CanStartSDK()
 * never returns 200, no module is enabled, and no licence key is made or accepted.
 */
package com.bd.android.shared;

import android.content.Context;

public class LicenseActivator {
    /** Returned by CanStartSDK(): the licence could not be validated. */
    public static final int LICENSE_REFUSED = -401;

    private static LicenseActivator mInstance = null;

    private LicenseActivator() {
    }

    public static synchronized LicenseActivator getInstance() {
        if (mInstance == null) {
            mInstance = new LicenseActivator();
        }
        return mInstance;
    }

    /**
     * The licence service cannot be reached, so the settings are not validated.
     */
    public static void initLicense(Context context, String sdkSettings) {
        getInstance();
    }

    public static void initLicenseOnProcess(Context context, String sdkSettings) {
        getInstance();
    }

    /**
     * 200 would let the SDK start; the licence is never valid here.
     */
    public int CanStartSDK() {
        return LICENSE_REFUSED;
    }

    public boolean moduleOK(int module) {
        return false;
    }

    public boolean CanStartModule(int module) {
        return false;
    }
}
