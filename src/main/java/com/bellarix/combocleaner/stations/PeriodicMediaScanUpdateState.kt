/*
 * Sets fetchingResults before scheduling a scan 100 ms out, so PeriodicMediaScanTask sees active
 * work and scans.
 */
package com.bellarix.combocleaner.stations

import kotlinx.coroutines.flow.update

class PeriodicMediaScanUpdateState : Function0<Unit> {
    override operator fun invoke() {
        MediaStation._uiMediaState.update{ it.copy(fetchingResults = true) }
        MediaStation.startPeriodicMediaScan(100)
    }
}
