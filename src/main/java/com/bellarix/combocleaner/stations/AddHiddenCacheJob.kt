/*
 * Fetches hidden cache, stores it on CleanerStation and, when non-null, appends that result to the
 * safe-to-clean group's items.
 */
package com.bellarix.combocleaner.stations

object AddHiddenCacheJob: () -> Unit {
    override fun invoke() {
        CleanerStation.hiddenCache = CleanerStation.getHiddenCache()
        CleanerStation.hiddenCache?.also {
            CleanerStation.safeToCleanItem!!.items =
                CleanerStation.safeToCleanItem!!.uiState.value.items + it
        }
    }
}
