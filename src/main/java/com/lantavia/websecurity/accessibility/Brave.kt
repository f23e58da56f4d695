/*
 * Describes the Brave browser to the shared Browser logic: its package name, log tag and the view
 * id of its address bar. The progress-bar id list is empty and canDetectLoading returns false, so
 * page loading is reported as undetectable for this browser.
 */
package com.lantavia.websecurity.accessibility

import com.lantavia.websecurity.R

class Brave : Browser(){
    companion object {
        private const val TAG = "Brave"
        private val URL_ID = arrayOf("com.brave.browser:id/url_bar")
        private val PROGRESS_ID = arrayOf<String>()
        const val APP_NAME = "Brave"
        const val PACKAGE_NAME = "com.brave.browser"
        @JvmField
        val ICON_RESID = R.drawable.brave_logo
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

    override fun canDetectLoading(): Boolean {
        return false
    }
}
