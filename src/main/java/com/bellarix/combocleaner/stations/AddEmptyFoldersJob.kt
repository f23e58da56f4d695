/*
 * Fetches empty folders, stores them on CleanerStation and, when non-null, appends that result to
 * the safe-to-clean group's items.
 */
package com.bellarix.combocleaner.stations

object AddEmptyFoldersJob: () -> Unit {
    override fun invoke() {
        CleanerStation.emptyFolders = CleanerStation.getEmptyFolders()
        CleanerStation.emptyFolders?.also {
            CleanerStation.safeToCleanItem!!.items =
                CleanerStation.safeToCleanItem!!.uiState.value.items + it
        }
    }
}
