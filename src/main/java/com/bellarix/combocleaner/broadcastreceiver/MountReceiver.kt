/*
 * Starts a scanner pass over newly mounted storage when real-time protection is on, and posts a
 * notification with the outcome once the pass completes. Constructing the receiver registers it
 * with the given context for mount, unmount, removal and bad-removal broadcasts on the "file"
 * scheme. A mount records scanStartTime and hands the path and the single MountScanResponse to
 * BdHelper.scanner, and any removal stops the scan held by that response. MountScanResponse reads
 * the receiver's context and scanStartTime, so the reported duration runs from the latest mount
 * that started a scan.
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
import com.bellarix.combocleaner.utils.BdHelper
import com.bellarix.combocleaner.utils.NotificationsUtil
import com.bellarix.combocleaner.utils.SharedPreferences

class MountReceiver(ctx: Context) : BroadcastReceiver() {

    class MountScanResponse(private val parent: MountReceiver) : IResponseScan {
        override fun ResponseScanInProgress(progress: Int, path: String?, count: Int) {}

        override fun ResponseScanFinished(resultScan: ArrayList<ResultInfo>) {
            // Only entries with a positive result are kept and serialized, so the count below
            // equals infectedResults.size; results 0, 2, 5 give 2.
            val infectedResults = resultScan.filter { it.result > 0 }

            val infected = infectedResults.count { it.result != 0 }

            val notificationType: NotificationType = if (infected > 0) {
                NotificationType.ON_MOUNT_INFECTED
            } else NotificationType.ON_MOUNT_CLEAN

            val title: String =
                    if (infected > 0) {
                        parent.context.getString(R.string.OnMountNotificationTitleInfected)
                    } else parent.context.getString(R.string.OnMountNotificationTitleClean)

            val message = NotificationRemoteMessage(
                    notificationType.value,
                    System.currentTimeMillis() - parent.scanStartTime,
                    Gson().toJson(infectedResults)
            )

            val data = NotificationData(
                    parent.context,
                    notificationType,
                    title,
                    parent.context.getString(R.string.Close),
                    message,
                    if (infected > 0) parent.context.getString(R.string.ViewResults) else ""
            )
            NotificationsUtil.sendNotification(data)
        }

    }

    private val mountScanResponse = MountScanResponse(this)
    /**
     * Replaced by each broadcast's context in onReceive, and the response's getString calls use
     * whichever context was stored last.
     */
    var context: Context = ctx

    private var scanStartTime: Long = 0L

    private fun cardMounted(mediaPath: String) {
        if (SharedPreferences.realtimeOn) {
            scanStartTime = System.currentTimeMillis()
            // When BdHelper.scanner is null, no scan starts and no notification follows.
            BdHelper.scanner?.ScanPackages(arrayListOf(mediaPath), mountScanResponse)
        }
    }

    private fun cardUnMounted() {
        BdHelper.scanner?.StopScan(mountScanResponse)
    }

    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        when {
            intent.action == "android.intent.action.MEDIA_MOUNTED" -> {
                // A mount intent without a data path returns without scanning.
                cardMounted(intent.data?.path ?: return)
            }
            intent.action == "android.intent.action.MEDIA_REMOVED" -> cardUnMounted()
            intent.action == "android.intent.action.MEDIA_UNMOUNTED" -> cardUnMounted()
            intent.action == "android.intent.action.MEDIA_BAD_REMOVAL" -> cardUnMounted()
        }
    }

    init {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED)
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED)
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED)
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
        // The media intents carry file URIs, so without the "file" scheme they would not match
        // this filter.
        intentFilter.addDataScheme("file")
        ctx.registerReceiver(this, intentFilter)
    }
}
