/*
 * Base for stations that scan installed apps: under a lock, baseUpdate loads the app list, then
 * loads week-long usage, network, storage, event and notification statistics, then appends them to
 * every app while reporting progress from 0 to 1. Results, selection and progress live in the
 * StationBase state that reset and startOver clear. baseUpdate blocks the calling thread for the
 * whole scan, including a poll that waits for the storage callback.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.entities.InstalledApp
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.enums.UsageInterval
import com.bellarix.combocleaner.utils.AppsUtils
import com.bellarix.combocleaner.utils.BatteryUsageUtil
import com.bellarix.combocleaner.utils.EventsUtil
import com.bellarix.combocleaner.utils.NetworkUsageUtil
import com.bellarix.combocleaner.utils.NotificationsUtil
import com.bellarix.combocleaner.utils.SharedPreferences
import com.bellarix.combocleaner.utils.StorageUsageUtil
import com.bellarix.combocleaner.utils.Throttler
import com.bellarix.combocleaner.utils.UsageStatsUtil
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

open class AppsStationBase : StationBase<InstalledApp>() {
    /**
     * Time window passed to every loadStats call; the shown code only reads it, so it stays WEEK.
     */
    private var interval = UsageInterval.WEEK
    /**
     * Serializes baseUpdate so that two scans cannot interleave their clearing, filling and
     * progress updates on the shared result list.
     */
    private val lock = ReentrantLock()
    fun baseUpdate(initiatorRoute: String, includeSystemApps: Boolean = false) {
        lock.withLock {
            // Returns before touching any state if the activity is stopping; withLock releases the
            // lock on that return.
            if (DemoApp.ActivityIsStopping) return
            clearProgress()
            // Empties the results first, so no stale apps remain visible while the new list loads.
            updateResultList(emptyList())
            val throttler = Throttler(10)
            // Loading the installed apps covers the first 80% of the progress
            updateResultList(
                AppsUtils.getInstalledApps(
                    includeSystemApps
                ) { p -> updateProgress(0.8 * p) })

            // The bulk loads run once here, before the per-app loop that appends their data to
            // each app.
            UsageStatsUtil.loadStats(interval)
            NetworkUsageUtil.loadStats(interval)
            // Set by the storage callback whether access was granted or denied, and polled below.
            var storageLoaded = false
            StorageUsageUtil.loadStats(initiatorRoute) { storageLoaded = true }
            EventsUtil.loadStats(interval)
            NotificationsUtil.loadStats()
            // The storage managers exist only once loadStats calls back (granted or denied).
            while (!storageLoaded) Thread.sleep(10)
            // Checked again because the storage wait can be long; a stop during it skips all
            // per-app work and leaves progress at 0.8 or below.
            if (DemoApp.ActivityIsStopping) return

            // Appending the per-app statistics covers the remaining 20%
            currentResultList().forEachIndexed { idx, it ->
                UsageStatsUtil.appendUsageInfo(it)
                NetworkUsageUtil.appendInternetInfo(it)
                StorageUsageUtil.appendStorageInfo(it)
                EventsUtil.appendEventsInfo(it)
                NotificationsUtil.appendEventsInfo(it)
                // With 4 apps, idx 0 to 3 gives 0.8, 0.84, 0.88 and 0.92; the +1.0 keeps the loop
                // below 1.0, so only the call after the battery step reports completion.
                updateProgress(idx / (currentResultList().size + 1.0) * 0.2 + 0.8)
                throttler.throttle()
            }
            // Battery data is appended in one call over the whole list, after the per-app loop.
            BatteryUsageUtil.appendBatteryInfo(currentResultList())
            updateProgress(1.0)
            // Pauses while still holding the lock, after progress has reached 1.0.
            throttler.throttle(500)
        }
    }

    /** Clears the results, the selection and the cleaned figures of the last run. */
    override fun reset() {
        updateResultList(emptyList())
        updateSelectedCount(0)
        updateSelectedBytes(0)
        updateCleanedCount(0)
        updateCleanedSize(0)
        clearProgress()
    }

    /**
     * Unlike reset, this also blanks the summary text and returns the station to IDLE.
     */
    override fun startOver() {
        reset()
        updateResultInfo("")
        updateStatus(StationStatus.IDLE)
    }

    /** The scanned apps, without the system ones unless the settings show them. */
    fun visibleApps(): List<InstalledApp> = currentResultList().filter { SharedPreferences.showSystemApps || !it.system }
}
