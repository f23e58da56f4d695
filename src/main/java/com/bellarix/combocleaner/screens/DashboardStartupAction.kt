/*
 * On startup, requests notification permission on first launch or when the stored version differs,
 * records the current version, then starts periodic media scans.
 */
package com.bellarix.combocleaner.screens

import com.bellarix.combocleaner.stations.MediaStation
import com.bellarix.combocleaner.utils.NotificationsUtil
import com.bellarix.combocleaner.utils.SharedPreferences

internal object DashboardStartupAction : () -> Unit {
    override fun invoke() {
        if (SharedPreferences.firstLoad) {
            NotificationsUtil.requestNotificationPermission()
        } else if (SharedPreferences.lastAppVersion != "1.1.48") {
            NotificationsUtil.requestNotificationPermission()
        }

        // Stored after the checks, so later launches skip the request.
        SharedPreferences.lastAppVersion = "1.1.48"
        SharedPreferences.firstLoad = false

        MediaStation.startPeriodicMediaScan(100)
    }
}
