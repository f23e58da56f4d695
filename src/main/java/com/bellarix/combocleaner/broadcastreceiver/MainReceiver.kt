/*
 * Handles boot, package removal and the scanner's on-install and on-mount scan results, and turns
 * each result list into a notification through NotificationsUtil. onReceive stores the incoming
 * context in a field that both notification helpers read, so that field must be set before either
 * helper runs. Both helpers follow one path: unpack the serialized "RESULT_LIST", keep only
 * ResultInfo entries, count the nonzero results, pick the infected or clean NotificationType and
 * title, and wrap the list as Gson JSON in a NotificationRemoteMessage.
 */
package com.bellarix.combocleaner.broadcastreceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.lantavia.scanner.ResultInfo
import com.google.gson.Gson
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.NotificationData
import com.bellarix.combocleaner.entities.NotificationRemoteMessage
import com.bellarix.combocleaner.enums.NotificationType
import com.bellarix.combocleaner.extensions.getAppName
import com.bellarix.combocleaner.extensions.getSerializable
import com.bellarix.combocleaner.utils.Initializer
import com.bellarix.combocleaner.utils.NotificationsUtil

import androidx.core.app.NotificationManagerCompat

class MainReceiver : BroadcastReceiver() {
    /**
     * Set at the start of every onReceive; the notification helpers read it and work only after
     * that assignment.
     */
    private lateinit var context: Context

    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        val action = intent.action ?: return

        // Boot is checked before the when block and returns early, so both initializer flags are
        // true before initApplication runs and no other branch is reached.
        if ("android.intent.action.BOOT_COMPLETED" == intent.action) {
            Initializer.instance.initOnCreate = true
            Initializer.instance.initOnResume = true
            Initializer.instance.initApplication()
            return
        }

        when (action) {
            // Progress broadcasts need no handling
            "com.lantavia.scanner.ON_MOUNT_SCAN_PROGRESS", "com.lantavia.scanner.ON_INSTALL_SCAN_PROGRESS" -> {
            }

            "com.lantavia.scanner.ON_INSTALL_SCAN_RESULT" -> sendOnInstallNotification(intent)
            "com.lantavia.scanner.ON_MOUNT_SCAN_RESULT" -> sendOnMountNotification(intent)

            "android.intent.action.PACKAGE_REMOVED" -> {
                val packageName = intent.dataString ?: return
                // The data string has the form "package:<name>", so "package:com.example" is
                // cancelled under id "com.example".hashCode() with a null tag.
                NotificationManagerCompat.from(context).cancel(null, packageName.replace("package:", "").hashCode())
            }
        }
    }

    private fun sendOnMountNotification(intent: Intent) {
        val resultInfoArrayList: List<*> =
                intent.getSerializable("RESULT_LIST", ArrayList::class.java) ?: emptyList<Any>()
        val filteredList = resultInfoArrayList.filterIsInstance<ResultInfo>()
        if (filteredList.isEmpty()) return

        // Any nonzero result counts, negatives included: results 0, 3, 0 give 1, which selects
        // ON_MOUNT_INFECTED with the "View results" action text, while all zeros give the clean
        // type and an empty action text.
        val infectedItems = filteredList.count { it.result != 0 }

        val notificationType = if (infectedItems > 0) NotificationType.ON_MOUNT_INFECTED else NotificationType.ON_MOUNT_CLEAN

        val notificationText = if (infectedItems > 0) {
            context.getString(R.string.OnMountNotificationTitleInfected)
        } else {
            context.getString(R.string.OnMountNotificationTitleClean)
        }

        val message = NotificationRemoteMessage(
                notificationType.value,
                intent.getLongExtra("DURATION", 0L),
                Gson().toJson(filteredList)
        )

        NotificationsUtil.sendNotification(
                NotificationData(
                        context,
                        notificationType,
                        notificationText,
                        context.getString(R.string.Close),
                        message,
                        if (infectedItems > 0) context.getString(R.string.ViewResults) else ""
                )
        )
    }

    private fun sendOnInstallNotification(intent: Intent) {
        val filteredArray: List<*> =
                intent.getSerializable("RESULT_LIST", ArrayList::class.java) ?: emptyList<Any>()
        val list = filteredArray.filterIsInstance<ResultInfo>()
        if (list.isEmpty()) return

        val count = list.count { it.result != 0 }

        val notificationType =  if (count > 0) NotificationType.ON_INSTALL_INFECTED else NotificationType.ON_INSTALL_CLEAN
        // Only the first entry's package is resolved to an app name, and that name appears only in
        // the clean title.
        var pkg: String = list[0].sPackage
        pkg = pkg.getAppName(true)
        val title = if (count > 0) {
            context.getString(R.string.OnInstallNotificationTitleInfected)
        } else {
            context.getString(R.string.OnInstallNotificationTitleClean, pkg)
        }
        val data = NotificationRemoteMessage(
                notificationType.value, intent.let {
                    // The duration is read as a string extra and then parsed, unlike the mount
                    // path, which reads a long; an absent key or a null value gives 0.
                    if (intent.extras?.containsKey("DURATION") != true) return@let 0L
                    intent.getStringExtra("DURATION")?.toLong() ?: 0L
                }, Gson().toJson(list)
        )

        NotificationsUtil.sendNotification(
                NotificationData(
                        context,
                        notificationType,
                        title,
                        context.getString(R.string.Close),
                        data,
                        if (count > 0) context.getString(R.string.ViewResults) else ""
                )
        )
    }
}
