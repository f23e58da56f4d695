/*
 * Describes Huawei Browser to the shared Browser logic, with its package name, log tag, and the
 * view ids of the address bar and location-bar progress bar. Among the browsers here, it is the
 * only one that also overrides getDeleteButtonId, which exposes the id of the address bar's delete
 * button.
 */
package com.lantavia.websecurity.accessibility

import com.lantavia.websecurity.R

class HuaweiBrowser: Browser(){
    companion object {
        private const val TAG = "HuaweiBrowser"
        private val URL_ID = arrayOf("com.huawei.browser:id/url_bar")
        private val DELETE_BUTTON = arrayOf("com.huawei.browser:id/delete_button")
        private val PROGRESS_ID = arrayOf("com.huawei.browser:id/location_bar_progress_bar")
        const val APP_NAME = "Huawei Browser"
        const val PACKAGE_NAME = "com.huawei.browser"
        @JvmField
        val ICON_RESID = R.drawable.huawei_logo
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

    override fun getDeleteButtonId(): Array<String> {
        return DELETE_BUTTON
    }

    override fun getProgressBarId(): Array<String> {
        return PROGRESS_ID
    }
}
