/*
 * Supplies the package name, progress id and URL id for com.android.browser, shown as "Internet",
 * to Browser. ICON_RESID is -1 because no drawable is referenced.
 */
package com.lantavia.websecurity.accessibility;

class Legacy extends Browser {

    private static final String TAG = Legacy.class.getSimpleName();

    static final String APP_NAME = "Internet";
    static final String PACKAGE_NAME = "com.android.browser";
    static final int ICON_RESID = -1;

    private static final String[] PROGRESS_ID = new String[]{"com.android.browser:id/progress"};
    private static final String[] URL_ID = new String[]{"com.android.browser:id/url"};

    public Legacy() {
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
    public String[] getProgressBarId() {
        return PROGRESS_ID;
    }

    @Override
    public String[] getUrlBarId() {
        return URL_ID;
    }

}
