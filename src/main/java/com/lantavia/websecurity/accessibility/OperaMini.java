/*
 * Supplies Opera Mini's package name and view ids to Browser. Each id is listed under two
 * prefixes, com.opera.android and com.opera.mini.native, though the package name is the latter.
 * PACKAGE_NAME is public, unlike most browsers here.
 */
package com.lantavia.websecurity.accessibility;

import com.lantavia.websecurity.R;

public class OperaMini extends Browser {

    private static final String TAG = OperaMini.class.getSimpleName();

    static final String APP_NAME = "Opera Mini";
    public static final String PACKAGE_NAME = "com.opera.mini.native";
    static final int ICON_RESID = R.drawable.opera_mini_icon;

    /**
     * Both prefixes are listed so either form of the view id can match.
     */
    private static final String[] PROGRESS_ID = new String[]{ "com.opera.android:id/progress_bar",
                                                                    "com.opera.mini.native:id/progress_bar"};
    private static final String[] URL_ID = new String[]{ "com.opera.android:id/url_field",
                                                                       "com.opera.mini.native:id/url_field"};

    public OperaMini() {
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
