/*
 * Passed to showAd by the clear task; it refreshes the selection, then sets FINISHED if no result
 * groups remain, otherwise RESULTS.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.enums.StationStatus

object ClearAfterAdCallback: () -> Unit {
    override fun invoke() {
        CleanerStation.selectionChanged()
        CleanerStation.updateStatus(
            if (CleanerStation.currentResultList().isEmpty())
                StationStatus.FINISHED
            else
                StationStatus.RESULTS
        )
    }
}
