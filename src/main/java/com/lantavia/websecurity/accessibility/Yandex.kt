/*
 * Describes Yandex Browser to the shared Browser logic. It supplies the package name, log tag, the
 * omnibox progress-bar id and several address-bar ids, and keeps the Browser defaults for every
 * hook it does not override.
 */
package com.lantavia.websecurity.accessibility

import com.lantavia.websecurity.R

class Yandex: Browser() {
    companion object {
        private const val TAG = "Yandex"
        /**
         * Three omnibar view ids are offered as the address bar: the omnibar itself plus its
         * address title text and title view.
         */
        private val URL_ID = arrayOf(
            "com.yandex.browser:id/bro_omnibar",
            "com.yandex.browser:id/bro_omnibar_address_title_text",
            "com.yandex.browser:id/bro_omnibar_address_title_view"
        )
        private val PROGRESS_ID = arrayOf("com.yandex.browser:id/bro_common_omnibox_progress")
        const val APP_NAME = "Yandex Browser"
        const val PACKAGE_NAME = "com.yandex.browser"
        @JvmField
        val ICON_RESID = R.drawable.yandex_icon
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
