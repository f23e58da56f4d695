package com.bellarix.combocleaner

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * The notification access the app asks for (PermissionType.NOTIFICATIONS): while the system keeps
 * it connected, the antivirus reads the notifications shown, and each app's posted notifications are
 * counted for the booster; those of an app whose notifications are switched off are cancelled.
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

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val db = DemoApp.dbHandler() ?: return
        val notifications = db.getAppNotifications(sbn.packageName)
        notifications.packageName = sbn.packageName
        notifications.notificationsCount++
        if (notifications.disabled) {
            cancelNotification(sbn.key)
            notifications.stoppedNotificationsCount++
        }
        db.save(notifications)
    }
}
