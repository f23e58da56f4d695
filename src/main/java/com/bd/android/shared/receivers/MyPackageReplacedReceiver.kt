/*
 * Writes a debug log entry when the system says this app's own package was replaced by an update,
 * and ignores every other intent.
 */
package com.bd.android.shared.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.bd.android.shared.BDUtils

class MyPackageReplacedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_MY_PACKAGE_REPLACED == intent.action) {
            BDUtils.logDebugInfo("PkgReplaced", "My package was replaced!")
        }
    }
}
