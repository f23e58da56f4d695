/*
 * Supplies Firefox's package name, progress ids and URL view ids to Browser. Its PACKAGE_NAME is
 * public because BrowserMonitor compares against it to let click events through only for this
 * browser.
 */
package com.lantavia.websecurity.accessibility;

import com.lantavia.websecurity.R;

public class Firefox extends Browser {

    private static final String TAG = Firefox.class.getSimpleName();

    static final String APP_NAME = "Firefox";
    /**
     * BrowserMonitor.onAccessibilityEvent drops click events from every other package by comparing
     * with this value.
     */
    public static final String PACKAGE_NAME = "org.mozilla.firefox";
    static final int ICON_RESID = R.drawable.firefox_icon;

    /**
     * Two candidate progress ids and, below, two candidate URL ids, each searched by full view id.
     */
    private static final String[] PROGRESS_ID  = new String[]{ "org.mozilla.firefox:id/progress",
                                                               "org.mozilla.firefox:id/page_progress"};
    private static final String[] URL_ID = new String[]{  "org.mozilla.firefox:id/url_bar_title",
                                                          "org.mozilla.firefox:id/mozac_browser_toolbar_url_view"};

    public Firefox() {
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
