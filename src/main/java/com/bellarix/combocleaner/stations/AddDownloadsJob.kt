/*
 * Fetches the downloads result, stores it on CleanerStation and, when non-null, appends it to the
 * consideration group's items.
 */
package com.bellarix.combocleaner.stations

object AddDownloadsJob: () -> Unit {
    override fun invoke() {
        CleanerStation.downloads = CleanerStation.getDownloads()
        CleanerStation.downloads?.also {
            CleanerStation.considerationItem!!.items =
                CleanerStation.considerationItem!!.uiState.value.items + it
        }
    }
}
