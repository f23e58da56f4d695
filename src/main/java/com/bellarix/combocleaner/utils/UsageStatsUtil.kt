package com.bellarix.combocleaner.utils

import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.entities.CleanerResultItemUiState
import com.bellarix.combocleaner.entities.InstalledApp
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.enums.UsageInterval
import com.bellarix.combocleaner.enums.getRange
import com.bellarix.combocleaner.stations.PermissionsStation

object UsageStatsUtil {
    /** Shared data structure to hold app usage statistics. */
    private var statistics: List<UsageStats> = emptyList()

    /**
     * Retrieves the [UsageStatsManager] system service.
     */
    private fun getUsageStatsManager() = DemoApp.systemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager?

    /**
     * Populate an [InstalledApp] object with usage metrics if available.
     *
     * @param app The app to decorate. Must already contain a valid [CleanerResultItemUiState].
     */
    fun appendUsageInfo(app: InstalledApp) {
        val packageName = (app.uiState.value as CleanerResultItemUiState).packageName
        val appStat = this.statistics.firstOrNull { it.packageName == packageName } ?: return
        app.lastTimeUsed = appStat.lastTimeUsed
        app.totalTimeInForeground = appStat.totalTimeInForeground
    }

    /**
     * Returns the package name of the app currently in the foreground.
     * The function queries recent usage events (last hour window) and picks the most recent
     * RESUMED event's package.
     *
     * Requires the user to have granted usage stats permission.
     */
    fun getForegroundApp(): String? {
        if (!PermissionsStation.isTypeGranted(PermissionType.USAGE))
            return null
        val usm = getUsageStatsManager() ?: return null
        val now = System.currentTimeMillis()
        // Events of the last hour
        val events = usm.queryEvents(now - 1000 * 60 * 60, now)
        val event = android.app.usage.UsageEvents.Event()
        var lastResumedPackage: String? = ""
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED) {
                lastResumedPackage = event.packageName
            }
        }
        return lastResumedPackage
    }

    /**
     * Loads raw [UsageStats] for the time window described by [interval].
     * Safe to call repeatedly; the result is cached in [statistics].
     */
    fun loadStats(interval: UsageInterval) {
        val range = interval.getRange()
        if (PermissionsStation.isTypeGranted(PermissionType.USAGE)) {
            statistics = getUsageStatsManager()
                ?.queryUsageStats(UsageStatsManager.INTERVAL_BEST, range.first, range.last)
                ?: emptyList()
        }
    }
}
