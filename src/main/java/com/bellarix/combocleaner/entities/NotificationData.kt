/*
 * Builds notification descriptors on request: getNotificationData maps a NotificationType to a
 * builder, and only CHROME_NOTIFICATION_CLEANER has one, so every other type yields null. The
 * builder takes the app context and localized titles from DemoApp.
 */
package com.bellarix.combocleaner.entities

import android.content.Context
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.NotificationType

/**
 * Unless the caller passes them, okTitle stays empty and channelId falls back to the fixed
 * high-priority channel name.
 */
class NotificationData(
    var context: Context?,
    var type : NotificationType,
    var title: String,
    var cancelTitle: String,
    var parcel: NotificationRemoteMessage? = null,
    var okTitle: String = "",
    var channelId : String = "ComboCleaner_notifications_channel_HIGH"
){
    companion object{
        /**
         * Returns null while DemoApp.context is unset, so callers get null even for the supported
         * type.
         */
        private fun notificationCleanerData(): NotificationData?{
            val context = DemoApp.context
            if (context!=null) {
                val ret = NotificationData(
                            context = context,
                            type = NotificationType.CHROME_NOTIFICATION_CLEANER,
                            title = DemoApp.getResString(R.string.ChromeNotificationsCleanerTitle),
                            cancelTitle = DemoApp.getResString(R.string.Close)
                        )
                return ret
            }
            return null
        }

        fun getNotificationData(type: NotificationType): NotificationData?{
            return when (type){
                NotificationType.CHROME_NOTIFICATION_CLEANER -> notificationCleanerData()
                else -> null
            }
        }
    }
}
