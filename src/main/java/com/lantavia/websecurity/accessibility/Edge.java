/*
 * Supplies Edge's package name, URL bar id and delete button id to Browser. canDetectLoading
 * always returns false here, and the progress id list is empty to match.
 */
package com.lantavia.websecurity.accessibility;

import com.lantavia.websecurity.R;

public class Edge extends Browser {

    private static final String TAG = Edge.class.getSimpleName();

    static final String APP_NAME = "Edge";
    static final String PACKAGE_NAME = "com.microsoft.emmx";
    static final int ICON_RESID = R.drawable.edge_icon;

    /**
     * Empty because canDetectLoading always returns false for this browser.
     */
    private static final String[] PROGRESS_ID  = new String[]{}; // for Edge don't need..
    private static final String[] URL_ID = new String[]{"com.microsoft.emmx:id/url_bar"};
    private static final String[] DELETE_BTN_ID = new String[]{"com.microsoft.emmx:id/delete_button"};

    public Edge() {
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
        return false;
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
