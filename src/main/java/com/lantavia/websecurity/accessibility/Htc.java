/*
 * Supplies the package name, progress id and URL title id for package com.htc.sense.browser to
 * Browser. It has no drawable, so ICON_RESID is -1.
 */
package com.lantavia.websecurity.accessibility;

class Htc extends Browser {

    private static final String TAG = Htc.class.getSimpleName();

    static final String APP_NAME = "Htc";
    static final String PACKAGE_NAME = "com.htc.sense.browser";
    /**
     * -1 stands for no drawable resource, unlike the browsers that reference R.drawable.
     */
    static final int ICON_RESID = -1;

    private static final String[] PROGRESS_ID = new String[]{"com.htc.sense.browser:id/progress"};
    private static final String[] URL_ID = new String[]{"com.htc.sense.browser:id/title"};

    public Htc() {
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
