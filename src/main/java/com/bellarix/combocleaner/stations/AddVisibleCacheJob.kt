/*
 * Fetches visible cache, stores it on CleanerStation and, when non-null, appends that result to
 * the safe-to-clean group's items.
 */
package com.bellarix.combocleaner.stations

object AddVisibleCacheJob: () -> Unit {
    override fun invoke() {
        CleanerStation.visibleCache = CleanerStation.getVisibleCache()
        CleanerStation.visibleCache?.also {
            CleanerStation.safeToCleanItem!!.items =
                CleanerStation.safeToCleanItem!!.uiState.value.items + it
        }
    }
}
