/*
 * Supplies Opera's package name, progress bar id and URL field id to Browser. It overrides neither
 * getDeleteButtonId nor canDetectLoading.
 */
package com.lantavia.websecurity.accessibility;

import com.lantavia.websecurity.R;

class Opera extends Browser {

    private static final String TAG = Opera.class.getSimpleName();

    static final String APP_NAME = "Opera";
    static final String PACKAGE_NAME = "com.opera.browser";
    static final int ICON_RESID = R.drawable.opera_icon;

    private static final String[] PROGRESS_ID = new String[]{"com.opera.browser:id/progress_bar"};
    private static final String[] URL_ID = new String[]{"com.opera.browser:id/url_field"};

    public Opera() {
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
