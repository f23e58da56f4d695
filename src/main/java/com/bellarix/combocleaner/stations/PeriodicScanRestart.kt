/*
 * A completion callback that reschedules the periodic media scan at the configured interval,
 * converted to milliseconds.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.Constants
import kotlin.time.DurationUnit

class PeriodicScanRestart : () -> Unit {
    override operator fun invoke() {
        MediaStation.startPeriodicMediaScan(Constants.periodicMediaScanInterval.toLong(DurationUnit.MILLISECONDS))
    }
}
