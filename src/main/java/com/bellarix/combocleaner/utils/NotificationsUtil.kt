/*
 * Builds and posts the app's custom two-button notifications, creates its two notification
 * channels, handles the notification permission, and keeps per-app notification counts.
 * sendNotification posts non-delayed types at once through getNotification. Delayed types wait in
 * a queue until sendDelayedNotification posts them, one per call, while the app is not in the
 * foreground. Every notification uses its type's value as its id, so closeNotification and the
 * five-second auto-close cancel it by type. appendEventsInfo reads only the list that loadStats
 * fills, so it finds stored counts only after loadStats has run.
 */
package com.bellarix.combocleaner.utils

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Context.NOTIFICATION_SERVICE
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.NotificationActionActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.AppNotifications
import com.bellarix.combocleaner.entities.CleanerResultItemUiState
import com.bellarix.combocleaner.entities.InstalledApp
import com.bellarix.combocleaner.entities.NotificationData
import com.bellarix.combocleaner.entities.NotificationRemoteMessage
import com.bellarix.combocleaner.enums.NotificationType
import com.bellarix.combocleaner.extensions.getAppName
import com.bellarix.combocleaner.extensions.isDarkThemeOn
import com.bellarix.combocleaner.stations.SettingsStation
import com.bellarix.combocleaner.stations.SettingsUiState
import java.util.concurrent.ConcurrentLinkedQueue

object NotificationsUtil {

    /**
     * Concurrent queue, so adding, removing and polling need no outside locking. It holds at most
     * one entry per NotificationType, because sendNotification removes any entry of the same type
     * before it adds one.
     */
    private var delayedNotifications = ConcurrentLinkedQueue<NotificationData>()
    /**
     * Types that closePeriodic takes out before it cancels their notification.
     */
    private var periodicNotifications: MutableList<NotificationType> = ArrayList()

    /**
     * For a delayed type, a second send replaces the queued entry. Two MEDIA_SCANNED sends leave
     * one entry holding the second call's data. Other types are built now and are silently skipped
     * when getNotification returns null because there is no context.
     */
    fun sendNotification(notificationData: NotificationData) {
        if (notificationData.type.isDelayed()) {
            delayedNotifications.removeIf { it.type == notificationData.type }
            delayedNotifications.add(notificationData)
        } else {
            val notification = getNotification(notificationData) ?: return
            sendNotification(notificationData, notification)
        }
    }

    /**
     * Any exception while posting is swallowed, so a failed post just leaves no notification.
     */
    private fun sendNotification(notificationData: NotificationData, notification: Notification) {
        try {
            // Settings-dependent types are dropped while the user's notifications switch in
            // SettingsUiState is off. Other types ignore that switch.
            if (notificationData.type.isSettingsDepended() && !(SettingsStation.settingsUiState.value as SettingsUiState).notificationsOnOff) return
            // With no context or no NotificationManager, nothing is posted and no auto-close is
            // scheduled.
            val notificationService =
                notificationData.context?.getSystemService(NOTIFICATION_SERVICE) as NotificationManager? ?: return
            // The id is the type's value, so posting the same type again replaces the notification
            // already shown instead of adding a second one.
            notificationService.notify(notificationData.type.value, notification)
            // Auto-closable types are cancelled 5000 ms later through closeNotification. For
            // MEDIA_SCANNED and BACKGROUND_WORKER_APP_OPENED_DATE_TOO_OLD, that call also clears
            // their queued entry.
            if (notificationData.type.isAutoClosable()) {
                Run.after(5000L) {
                    closeNotification(notificationData.type)
                }
            }
        } catch (ignore: Exception) {
        }
    }

    /**
     * The `when` is an expression with no else branch, so it must cover every NotificationType. A
     * new enum constant will not compile until it gets a layout here.
     */
    private fun getLayout(notificationData: NotificationData): Int {
        return when (notificationData.type) {
            NotificationType.ACCESSIBILITY_HELPER -> R.layout.notification_accessibility_help
            NotificationType.FORCE_CLOSE,
            NotificationType.CACHE_CLEANER,
            NotificationType.CHROME_NOTIFICATION_CLEANER
                -> R.layout.notification_please_dont_touch

            NotificationType.ON_MOUNT_INFECTED,
            NotificationType.ON_INSTALL_INFECTED,
            NotificationType.BACKGROUND_WORKER_ANTIVIRUS_SCANNED
                -> R.layout.notification_mount_install_infected

            NotificationType.ON_MOUNT_CLEAN,
            NotificationType.ON_INSTALL_CLEAN
                -> R.layout.notification_mount_install_clean

            NotificationType.MEDIA_SCANNED,
            NotificationType.BACKGROUND_WORKER_CLEANER_SCANNED,
            NotificationType.BACKGROUND_WORKER_APP_OPENED_DATE_TOO_OLD
                -> R.layout.notification_heads_up
        }
    }

    /**
     * Returns null only when there is no context. Both buttons open NotificationActionActivity,
     * with the type name as the intent type. The left button carries an empty
     * NotificationRemoteMessage and the right button carries the notification's parcel.
     */
    private fun getNotification(notificationData: NotificationData): Notification? {
        notificationData.context ?: return null
        val remoteViews =
            RemoteViews(notificationData.context!!.packageName, getLayout(notificationData))
        // From Android 12 the system draws custom content inside its own template, which already
        // shows the app icon. Here the layout's own padding and icon container are therefore
        // removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            remoteViews.setViewPadding(R.id.root, 0, 0, 0, 0)
            remoteViews.setViewVisibility(R.id.icon_container, View.GONE)
        }
        remoteViews.setTextViewText(R.id.content_text, notificationData.title)
        // White text in dark theme, otherwise the fixed light-theme color.
        remoteViews.setTextColor(
            R.id.content_text,
            if (notificationData.context?.isDarkThemeOn() == true) Color.parseColor("#FFFFFF") else Color.parseColor(
                "#526A83"
            )
        )
        val cancelIntent =
            Intent(notificationData.context, NotificationActionActivity::class.java)
        cancelIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        cancelIntent.type = notificationData.type.toString()
        // The cancel intent uses the same extra key as the main intent, so the activity finds that
        // key whichever button was tapped.
        cancelIntent.putExtra("NotificationExtraName", NotificationRemoteMessage(-1, -1, ""))
        // Request code -1 keeps this PendingIntent apart from the main one (code 0).
        // FLAG_UPDATE_CURRENT then replaces the extras of a matching pending intent of the same
        // type when it is posted again.
        val cancelPendingIntent =
            PendingIntent.getActivity(
                notificationData.context,
                -1,
                cancelIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        remoteViews.setImageViewResource(
            R.id.big_icon,
            if (notificationData.context?.isDarkThemeOn() == true) R.drawable.ic_title_night else R.drawable.ic_title_day
        )
        remoteViews.setOnClickPendingIntent(R.id.left_button, cancelPendingIntent)
        remoteViews.setTextViewText(R.id.left_button, notificationData.cancelTitle)
        val mainIntent =
            Intent(notificationData.context, NotificationActionActivity::class.java)
        mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        mainIntent.type = notificationData.type.toString()
        mainIntent.putExtra("NotificationExtraName", notificationData.parcel)
        // Intents of different types differ in their MIME type, so they do not share a
        // PendingIntent even with the same request code.
        val mainPendingIntent =
            PendingIntent.getActivity(
                notificationData.context,
                0,
                mainIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        remoteViews.setOnClickPendingIntent(R.id.right_button, mainPendingIntent)
        remoteViews.setTextViewText(R.id.right_button, notificationData.okTitle)
        // With an empty okTitle the right button is hidden. The content tap, the action and the
        // full-screen intent below then fall back to the cancel intent.
        remoteViews.setViewVisibility(R.id.right_button, if (notificationData.okTitle != "") View.VISIBLE else View.GONE)
        val builder = NotificationCompat.Builder(
            notificationData.context!!,
            notificationData.channelId
        )
        builder.setSmallIcon(R.drawable.ic_icon)
        if (notificationData.okTitle == "") builder.setContentIntent(
            cancelPendingIntent) else builder.setContentIntent(mainPendingIntent)
        // DEFAULT_ALL includes the lights, so FLAG_SHOW_LIGHTS is set as well
        builder.setDefaults(Notification.DEFAULT_ALL)
        builder.setContentTitle(notificationData.title)
        builder.setCustomContentView(remoteViews)
        builder.setCustomBigContentView(remoteViews)
        // Ongoing, no auto-cancel and FLAG_NO_CLEAR together stop the user from swiping or
        // clearing it. It disappears only when cancelled by id, as closeNotification does.
        builder.setOngoing(true)
        builder.setAutoCancel(false)
        // The action is always labelled ViewResults, whatever the type, and fires the same intent
        // as a content tap.
        builder.addAction(
            NotificationCompat.Action(
                R.drawable.ic_icon,
                notificationData.context!!.getString(R.string.ViewResults),
                if (notificationData.okTitle == "") cancelPendingIntent else mainPendingIntent
            )
        )
        builder.setPriority(5)
        // Only types that do not depend on the settings switch get a full-screen intent.
        if (!notificationData.type.isSettingsDepended()) {
            // FLAG_HIGH_PRIORITY goes with the full-screen intent
            builder.setFullScreenIntent(if (notificationData.okTitle == "") cancelPendingIntent else mainPendingIntent, true)
        }
        val notification = builder.build()
        notification.flags = notification.flags or Notification.FLAG_NO_CLEAR
        return notification
    }

    /**
     * Per-app statistics. The list is empty until loadStats replaces it as a whole.
     */
    private var list = listOf<AppNotifications>()

    /**
     * Looks up stored stats by the app's package name. When none exist, it attaches a fresh
     * AppNotifications with that package and its app name. The fresh object is not added to list,
     * so the next lookup builds another.
     */
    fun appendEventsInfo(app: InstalledApp) {
        var notifications = list.firstOrNull {
            it.packageName == (app.uiState.value as CleanerResultItemUiState).packageName
        }
        if (notifications == null) {
            notifications = AppNotifications().apply {
                packageName = (app.uiState.value as CleanerResultItemUiState).packageName
                name = (app.uiState.value as CleanerResultItemUiState).packageName.getAppName()
            }
        }
        app.notificationsFired = notifications.notificationsCount
        app.notificationsBlockedCount = notifications.stoppedNotificationsCount
        app.notificationsDisabled = notifications.disabled
        app.appNotifications = notifications
    }

    /**
     * Cancels by the type's value as id, which matches the id sendNotification posted with. Only
     * MEDIA_SCANNED and BACKGROUND_WORKER_APP_OPENED_DATE_TOO_OLD also lose their queued entry, so
     * they will not be posted later by sendDelayedNotification.
     */
    fun closeNotification(notificationType: NotificationType) {
        (DemoApp.systemService(NOTIFICATION_SERVICE) as NotificationManager?)?.cancel(
            notificationType.value
        )
        if (notificationType == NotificationType.MEDIA_SCANNED
            || notificationType == NotificationType.BACKGROUND_WORKER_APP_OPENED_DATE_TOO_OLD
        ) {
            delayedNotifications.removeIf { it.type == notificationType }
        }
    }

    fun closePeriodic(type: NotificationType) {
        if (periodicNotifications.contains(type)) {
            periodicNotifications.remove(type)
        }
        closeNotification(type)
    }

    // CHANNELS
    fun createChannels() {
        // Creates a high-importance channel and a low-importance info channel. The high channel
        // has no sound, has vibration and red lights, shows no badge and does not bypass Do Not
        // Disturb. Re-creating an existing channel id only updates its name and description. Later
        // changes to sound, vibration or lights here do not reach channels already created on a
        // device.
        val importance = NotificationManager.IMPORTANCE_HIGH
        val notificationChannel =
            NotificationChannel(
                "ComboCleaner_notifications_channel_HIGH",
                DemoApp.getResStringWithDefault(R.string.HighChannel, "High Channel"),
                importance
            )
        notificationChannel.description =
            DemoApp.getResStringWithDefault(R.string.HighChannelDescription, "High Channel")
        notificationChannel.setSound(null, null)
        notificationChannel.name =
            DemoApp.getResStringWithDefault(R.string.HighChannel, "High Channel")
        notificationChannel.lightColor = Color.RED
        notificationChannel.enableVibration(true)
        notificationChannel.setBypassDnd(false)
        notificationChannel.setShowBadge(false)
        notificationChannel.enableLights(true)
        // A null manager means neither channel is created.
        val notificationManager =
            DemoApp.systemService(NOTIFICATION_SERVICE) as NotificationManager?
        notificationManager?.createNotificationChannel(notificationChannel)

        val importance1 = NotificationManager.IMPORTANCE_LOW
        val notificationChannel1 =
            NotificationChannel(
                "ComboCleaner_notifications_channel_INFO",
                DemoApp.getResStringWithDefault(R.string.InfoChannel, "Info Channel"),
                importance1
            )
        notificationChannel1.description =
            DemoApp.getResStringWithDefault(R.string.InfoChannelDescription, "Info Channel")
        notificationChannel1.name =
            DemoApp.getResStringWithDefault(R.string.InfoChannel, "Info Channel")
        notificationManager?.createNotificationChannel(notificationChannel1)
    }

    fun loadStats() {
        // Falls back to an empty list when there is no database handler or it returns null.
        list = DemoApp.dbHandler()?.getAppNotificationsList() ?: listOf()
    }

    /**
     * Runs only on Android 13 and later, where posting notifications needs a runtime permission.
     * The result arrives under request code 102 in the activity.
     */
    fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (DemoApp.activity?.checkSelfPermission(POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                DemoApp.activity?.requestPermissions(
                    arrayOf(POST_NOTIFICATIONS),
                    102
                )
            }
        }
    }

    /**
     * When the system says a rationale should be shown, the permission dialog is requested again.
     * Otherwise the app's details settings screen opens instead. That check is also false before
     * the first request, so a first call here goes straight to settings.
     */
    fun requestNotificationPermissionFromSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (DemoApp.activity?.checkSelfPermission(POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (DemoApp.activity?.shouldShowRequestPermissionRationale(POST_NOTIFICATIONS) == true) {
                    DemoApp.activity?.requestPermissions(
                        arrayOf(POST_NOTIFICATIONS),
                        102
                    )
                } else {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    val uri = Uri.parse("package:" + DemoApp.activity?.packageName)
                    intent.data = uri
                    DemoApp.activity?.startActivity(intent)
                }
            }
        }
    }

    /**
     * Posts at most one queued notification per call, and only while the app is in the background.
     * The entry is polled before the context check, so an entry with no context of its own and a
     * null argument is dropped.
     */
    fun sendDelayedNotification(context: Context?) {
        if (delayedNotifications.isEmpty()) return
        if (!DemoApp.isForeground) {
            val data = delayedNotifications.poll() ?: return
            data.context = data.context ?: context
            data.context ?: return
            getNotification(data)
                ?.let { sendNotification(data, it) }
        }
    }

    /**
     * On Android 13 and later, sets the settings switch to whether POST_NOTIFICATIONS is currently
     * granted.
     */
    fun updateNotificationSetting() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            DemoApp.activity?.let {
                SettingsStation.changeNotificationsOnOff(
                    it.checkSelfPermission(
                        POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED
                )
            }
        }
    }
}
