/*
 * Scans each newly added or replaced package when real-time protection is on, and posts an
 * on-install notification once the scanner reports back. Construction registers the receiver for
 * those two actions on the "package" scheme. onReceive strips "package:" from the data string and
 * passes the name to BdHelper.scanner together with the one shared PackageScanResponse. That
 * response reads scanStartTime and the context back from the receiver to build the duration and
 * the notification strings.
 */
package com.bellarix.combocleaner.broadcastreceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.lantavia.scanner.IResponseScan
import com.lantavia.scanner.ResultInfo
import com.google.gson.Gson
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.NotificationData
import com.bellarix.combocleaner.entities.NotificationRemoteMessage
import com.bellarix.combocleaner.enums.NotificationType
import com.bellarix.combocleaner.extensions.getAppName
import com.bellarix.combocleaner.utils.BdHelper
import com.bellarix.combocleaner.utils.NotificationsUtil
import com.bellarix.combocleaner.utils.SharedPreferences

class PackageReceiver(ctx: Context) : BroadcastReceiver() {

    class PackageScanResponse(private val parent: PackageReceiver): IResponseScan {
        override fun ResponseScanInProgress(progress: Int, path: String?, count: Int) {}

        override fun ResponseScanFinished(resultScan: ArrayList<ResultInfo>) {
            // The name comes from the first entry with a non-positive result, so when every entry
            // is infected it is the empty string; the name appears only in the clean title.
            val packageName = resultScan.firstOrNull { it.result <= 0 }?.sPackage.orEmpty()

            val infectedResults = resultScan.filter { it.result > 0 }

            // Every kept entry is positive, so this equals infectedResults.size; results 3 and 0
            // give 1 and select ON_INSTALL_INFECTED.
            val infected = infectedResults.count { it.result != 0 }

            val notificationType: NotificationType = if (infected > 0) {
                NotificationType.ON_INSTALL_INFECTED
            } else NotificationType.ON_INSTALL_CLEAN

            val appName = packageName.getAppName(true)
            val title: String =
                if (infected > 0) {
                    parent.context.getString(R.string.OnInstallNotificationTitleInfected)
                } else parent.context.getString(R.string.OnInstallNotificationTitleClean, appName)

            val notificationData = NotificationRemoteMessage(
                notificationType.value,
                System.currentTimeMillis() - parent.scanStartTime,
                Gson().toJson(infectedResults)
            )

            val data = NotificationData(
                parent.context,
                notificationType,
                title,
                parent.context.getString(R.string.Close),
                notificationData,
                if (infected > 0) parent.context.getString(R.string.ViewResults) else ""
            )
            NotificationsUtil.sendNotification(data)
        }
    }

    private val packageScanResponse = PackageScanResponse(this)
    /**
     * Overwritten by each packageAdded call, so the reported duration is measured from the most
     * recent scan start.
     */
    private var scanStartTime: Long = 0L

    private var context: Context = ctx

    private fun packageAdded(packageName: String) {
        if (SharedPreferences.realtimeOn) {
            scanStartTime = System.currentTimeMillis()
            // With a null scanner, no scan starts and no notification follows.
            BdHelper.scanner?.ScanPackages(arrayListOf(packageName), packageScanResponse)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        // An intent without a data string returns before any scan; "package:com.example" becomes
        // "com.example".
        packageAdded(intent.dataString?.removePrefix("package:") ?: return)
    }

    init {
        val intentFilter = IntentFilter()

        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED)
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED)
        intentFilter.addDataScheme("package")
        ctx.registerReceiver(this, intentFilter)
    }
}
