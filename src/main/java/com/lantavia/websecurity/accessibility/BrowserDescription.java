package com.lantavia.websecurity.accessibility;

/**
 * Display entry for a supported browser. An icon id of -1 is used where the browser has no icon.
 */
public class BrowserDescription {

    private String mPackageName;
    private String mAppName;
    private int mIconResId;
    private boolean isLegacy;

    public BrowserDescription(String packageName, String appName, int resId, boolean isLegacy) {
        mPackageName = packageName;
        mAppName = appName;
        mIconResId = resId;
        this.isLegacy = isLegacy;
    }

    public String getAppName() {
        return mAppName;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public boolean isLegacy() {
        return isLegacy;
    }
}
