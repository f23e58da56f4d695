/*
 * Fetches duplicate files, stores them on CleanerStation and, when non-null, appends that result
 * to the consideration group's items.
 */
package com.bellarix.combocleaner.stations

object AddDuplicateFilesJob: () -> Unit {
    override fun invoke() {
        CleanerStation.duplicateFiles = CleanerStation.getDuplicateFiles()
        CleanerStation.duplicateFiles?.also {
            CleanerStation.considerationItem!!.items =
                CleanerStation.considerationItem!!.uiState.value.items + it
        }
    }
}
