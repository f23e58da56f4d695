/*
 * Stores a reported value as the duplicates scan progress.
 */
package com.bellarix.combocleaner.stations

object SetDuplicatesProgress: (Double) -> Unit {
    override fun invoke(progress: Double) {
        CleanerStation.duplicatesProgress = progress
    }
}
