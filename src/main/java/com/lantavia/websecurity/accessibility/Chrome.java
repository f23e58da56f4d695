/*
 * Supplies Chrome's details to the shared Browser logic. These are the package name, view ids of
 * the progress bar, URL bar and delete button, and whether loading can be detected. That last
 * answer compares the inherited appVersionCode with V58_CODE.
 */
package com.lantavia.websecurity.accessibility;

import com.lantavia.websecurity.R;

public class Chrome extends Browser {

    private static final String TAG = Chrome.class.getSimpleName();

    static final String APP_NAME = "Chrome";
    static final String PACKAGE_NAME = "com.android.chrome";
    static final int ICON_RESID = R.drawable.chrome_icon;

    private static final String[] PROGRESS_ID = new String[]{"com.android.chrome:id/progress"};
    private static final String[] URL_ID = new String[]{"com.android.chrome:id/url_bar"};
    private static final String[] DELETE_BTN_ID = new String[]{"com.android.chrome:id/delete_button"};

    /**
     * Installs whose appVersionCode is below this value report that loading can be detected.
     */
    private static final int V58_CODE = 302908300;

    public Chrome() {
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public String getPackageName() {
        return PACKAGE_NAME;
    }

    @Override
    public boolean canDetectLoading() {
        // Example: an appVersionCode of 302908299 gives true, and 302908300 or higher gives false.
        return appVersionCode < V58_CODE;
    }

    @Override
    public String[] getProgressBarId() {
        return PROGRESS_ID;
    }

    @Override
    public String[] getUrlBarId() {
        return URL_ID;
    }

    @Override
    public String[] getDeleteButtonId() { return DELETE_BTN_ID; }
}
