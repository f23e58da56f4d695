package com.lantavia.websecurity.accessibility

import com.lantavia.websecurity.R

/**
 * Describes the Puffin Cloud Browser to the shared Browser logic. It supplies its package name,
 * log tag and the view ids returned as its address bar and progress bar; canDetectLoading keeps
 * the Browser default.
 */
class Puffin : Browser() {
    companion object {
        private const val TAG = "Puffin"
        /**
         * The id returned as the URL bar is a web title text view.
         */
        private val URL_ID = arrayOf("com.cloudmosa.puffinFree:id/webTitleTextView")
        private val PROGRESS_ID = arrayOf("com.cloudmosa.puffinFree:id/progressBar")
        const val APP_NAME = "Puffin Cloud Browser"
        const val PACKAGE_NAME = "com.cloudmosa.puffinFree"
        @JvmField
        val ICON_RESID = R.drawable.puffin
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
