/*
 * A timer task that runs a scan without changing status when the screen needs updating and work is
 * active. The scan's PeriodicScanRestart callback reschedules afterwards. Otherwise the task
 * simply reschedules itself at the standard interval.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.Constants
import com.bellarix.combocleaner.workers.MediaWorker
import java.util.TimerTask
import kotlin.time.DurationUnit

class PeriodicMediaScanTask : TimerTask() {
    override fun run() {
        if (MediaStation.shouldUpdateMediaScreen() && (MediaWorker.mediaWorkerUiState.value.running || MediaStation._uiMediaState.value.fetchingResults)) {
            MediaStation.scanNoStatusChange(PeriodicScanRestart())
        } else {
            MediaStation.startPeriodicMediaScan(Constants.periodicMediaScanInterval.toLong(DurationUnit.MILLISECONDS))
        }
    }
}
