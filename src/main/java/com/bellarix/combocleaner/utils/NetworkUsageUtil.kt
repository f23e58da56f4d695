/*
 * Keeps a per-uid total of Wi-Fi bytes, received plus sent, for the current time range. loadStats
 * rebuilds the totals from NetworkStatsManager's summary query. appendInternetInfo copies an app's
 * total onto its InstalledApp. Without the usage permission the map stays empty and every total
 * reads 0.
 */
package com.bellarix.combocleaner.utils

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.RemoteException

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.entities.CleanerResultItemUiState
import com.bellarix.combocleaner.entities.InstalledApp
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.enums.UsageInterval
import com.bellarix.combocleaner.enums.getRange
import com.bellarix.combocleaner.stations.PermissionsStation

object NetworkUsageUtil {
    private val wifiUsage = mutableMapOf<Int, Long>()
    /**
     * Covers one week until loadStats sets another interval.
     */
    private var range = UsageInterval.WEEK.getRange()

    private fun genWifiMap(){
        wifiUsage.clear()
        if (!PermissionsStation.isTypeGranted(PermissionType.USAGE))
            return
        (DemoApp.systemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager?)?.let { nsm ->
            try {
                nsm.querySummary(
                    ConnectivityManager.TYPE_WIFI,
                    "",
                    range.first,
                    range.last
                ).use { stats ->
                    do {
                        val bucket = NetworkStats.Bucket().also { stats?.getNextBucket(it) }
                        var bytes = bucket.rxBytes + bucket.txBytes
                        (wifiUsage[bucket.uid])?.let {
                            bytes += it
                        }
                        wifiUsage[bucket.uid] = bytes
                    } while (stats?.hasNextBucket() == true)
                }
            } catch (e: RemoteException) {
                // Only RemoteException is caught here. Any other exception from the query reaches
                // the caller with the map partly filled.
                e.printStackTrace()
            }
        }
    }

    /**
     * A uid with no recorded Wi-Fi traffic reports 0.
     */
    private fun getTotalInternetUsage(uid: Int): Long {
        return wifiUsage[uid] ?: 0L
    }

    fun appendInternetInfo(app: InstalledApp) {
        app.totalInternetBytes = getTotalInternetUsage(
            CcUtils.getUid((app.uiState.value as CleanerResultItemUiState).packageName)
        )
    }

    fun loadStats(interval: UsageInterval) {
        range = interval.getRange()
        wifiUsage.clear()
        genWifiMap()
    }
}
