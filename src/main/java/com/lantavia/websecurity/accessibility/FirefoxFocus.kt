/*
 * Describes Firefox Focus to the shared Browser logic. It supplies the package name, log tag and
 * the view ids of the address bar and toolbar progress bar; loading detection keeps the Browser
 * default because canDetectLoading is not overridden.
 */
package com.lantavia.websecurity.accessibility

import com.lantavia.websecurity.R

class FirefoxFocus: Browser(){
    companion object {
        private const val TAG = "FirefoxFocus"
        private val URL_ID = arrayOf("org.mozilla.focus:id/mozac_browser_toolbar_url_view")
        private val PROGRESS_ID = arrayOf("org.mozilla.focus:id/mozac_browser_toolbar_progress")
        const val APP_NAME = "Firefox Focus"
        const val PACKAGE_NAME = "org.mozilla.focus"
        @JvmField
        val ICON_RESID = R.drawable.firefox_focus_icon
    }

    override fun getPackageName(): String {
        return PACKAGE_NAME
    }

    override fun getTag(): String {
        return TAG
    }

    override fun getUrlBarId(): Array<String> {
        return URL_ID
    }

    override fun getProgressBarId(): Array<String> {
        return PROGRESS_ID
    }
}
