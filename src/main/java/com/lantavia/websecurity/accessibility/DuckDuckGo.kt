/*
 * Describes the DuckDuckGo app to the shared Browser logic: its package name, log tag, address-bar
 * ids and page-loading indicator id. It does not override canDetectLoading, so it keeps whatever
 * Browser provides by default.
 */
package com.lantavia.websecurity.accessibility

import com.lantavia.websecurity.R

class DuckDuckGo: Browser() {
    companion object {
        private const val TAG = "DuckDuckGo"
        /**
         * Two ids are given for the address bar, the omnibar container and its text input.
         */
        private val URL_ID = arrayOf("com.duckduckgo.mobile.android:id/omniBarContainer", "com.duckduckgo.mobile.android:id/omnibarTextInput")
        private val PROGRESS_ID = arrayOf("com.duckduckgo.mobile.android:id/pageLoadingIndicator")
        const val APP_NAME = "DuckDuckGo"
        const val PACKAGE_NAME = "com.duckduckgo.mobile.android"
        @JvmField
        val ICON_RESID = R.drawable.duckduckgo_icon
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
