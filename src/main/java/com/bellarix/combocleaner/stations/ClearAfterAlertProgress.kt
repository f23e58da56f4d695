/*
 * Forwards every progress value it receives, unchanged, to MediaStation.updateProgress.
 */
package com.bellarix.combocleaner.stations

class ClearAfterAlertProgress : Function1<Double, Unit> {
    override operator fun invoke(progress: Double) {
        MediaStation.updateProgress(progress)
    }
}
