package com.bellarix.combocleaner

import android.service.notification.NotificationListenerService

/**
 * The notification access the app asks for (PermissionType.NOTIFICATIONS): while the system keeps
 * it connected, the antivirus reads the notifications shown.
 */
class NotificationListener : NotificationListenerService() {
    companion object {
        var instance: NotificationListener? = null
    }

    override fun onListenerConnected() {
        instance = this
    }

    override fun onListenerDisconnected() {
        instance = null
    }
}
