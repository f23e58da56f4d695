package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.utils.Run

/**
 * Function object so the delayed clear can be passed as a () -> Unit.
 */
object ClearAfterDelay: () -> Unit {
    override fun invoke() {
        // start the clear task after a short delay
        Run.after(1, ClearStationTask)
    }
}
