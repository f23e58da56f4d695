/*
 * Fetches thumbnails, stores them on CleanerStation and, when non-null, appends that result to the
 * safe-to-clean group's items.
 */
package com.bellarix.combocleaner.stations

object AddThumbnailsJob: () -> Unit {
    override fun invoke() {
        CleanerStation.thumbnails = CleanerStation.getThumbnails()
        CleanerStation.thumbnails?.also {
            CleanerStation.safeToCleanItem!!.items =
                CleanerStation.safeToCleanItem!!.uiState.value.items + it
        }
    }
}
