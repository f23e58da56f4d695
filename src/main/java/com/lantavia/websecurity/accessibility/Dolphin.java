/*
 * Supplies Dolphin's package name, progress id and two candidate URL view ids to Browser. It
 * overrides neither getDeleteButtonId nor canDetectLoading, so those come from Browser.
 */
package com.lantavia.websecurity.accessibility;

import com.lantavia.websecurity.R;

public class Dolphin extends Browser {

    private static final String TAG = Dolphin.class.getSimpleName();

    static final String APP_NAME = "Dolphin";
    static final String PACKAGE_NAME = "mobi.mgeek.TunnyBrowser";
    static final int ICON_RESID = R.drawable.dolphin_icon;

    private static final String[] PROGRESS_ID = new String[]{"mobi.mgeek.TunnyBrowser:id/tiny_title_bar"};
    /**
     * Two candidate view ids for the node that holds the URL.
     */
    private static final String[] URL_ID = new String[]{"mobi.mgeek.TunnyBrowser:id/search_input",
            "mobi.mgeek.TunnyBrowser:id/title"};

    public Dolphin() {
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
