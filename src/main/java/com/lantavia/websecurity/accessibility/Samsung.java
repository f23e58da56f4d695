/*
 * Supplies Samsung Internet's package name and view ids to Browser. It gives two candidate
 * progress ids and two candidate URL ids, one with a sbrowser_ prefix and one without.
 */
package com.lantavia.websecurity.accessibility;

import com.lantavia.websecurity.R;

class Samsung extends Browser {

    private static final String TAG = Samsung.class.getSimpleName();

    static final String APP_NAME = "Samsung Internet";
    static final String PACKAGE_NAME = "com.sec.android.app.sbrowser";
    static final int ICON_RESID = R.drawable.samsung_internet;

    /**
     * Two progress ids; the URL list below likewise has two entries, so either layout's node can
     * be found.
     */
    private static final String[] PROGRESS_ID = new String[]{"com.sec.android.app.sbrowser:id/sbrowser_toolbar_progress",
                                                                "com.sec.android.app.sbrowser:id/toolbar_progress"};
    private static final String[] URL_ID = new String[]{"com.sec.android.app.sbrowser:id/sbrowser_url_bar",
                                                        "com.sec.android.app.sbrowser:id/location_bar_edit_text"};

    public Samsung() {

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
