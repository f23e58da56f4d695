/*
 * Counts how often each app was brought to the foreground during a chosen interval and attaches
 * that count to installed apps. loadStats rebuilds the shared package-to-count map from
 * UsageStatsManager events, so it must run before appendEventsInfo. Without usage permission the
 * map stays empty and every app reads zero.
 */
package com.bellarix.combocleaner.utils

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.entities.CleanerResultItemUiState
import com.bellarix.combocleaner.entities.InstalledApp
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.enums.UsageInterval
import com.bellarix.combocleaner.enums.getRange
import com.bellarix.combocleaner.stations.PermissionsStation

object EventsUtil {

    private var infoMap = mutableMapOf<String, Long>()

    fun appendEventsInfo(app: InstalledApp) {
        // uiState must hold a CleanerResultItemUiState; packages with no recorded openings get 0.
        app.timesOpened = infoMap[(app.uiState.value as CleanerResultItemUiState).packageName] ?: 0
    }

    fun loadStats(interval: UsageInterval) {
        val range = interval.getRange()
        // The map is cleared before the permission check, so counts from an earlier interval never
        // remain.
        infoMap.clear()

        if (!PermissionsStation.isTypeGranted(PermissionType.USAGE)) return
        val manager = DemoApp.systemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager?
        val events = manager?.queryEvents(range.first, range.last)
        val event = UsageEvents.Event()

        var lastId = ""
        var lastEventTime = 0L

        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event)

            if (event.packageName == null) continue

            // For example, if an app goes to the background at 10000 ms, a return at 11500 ms is
            // skipped, but a return at 12500 ms is counted.
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                // An app coming back within 2 seconds of going to the background is not counted as a new opening
                if (!(lastId == event.packageName && (event.timeStamp - lastEventTime) < 2000)) {
                    lastId = event.packageName
                    infoMap[event.packageName] = (infoMap[event.packageName] ?: 0) + 1
                }
            }

            if (event.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                if (event.packageName == lastId) {
                    // Only the background time of the last counted app is kept, so the gap check
                    // applies only when that same app returns.
                    lastEventTime = event.timeStamp
                }
            }
        }
    }
}
