/*
 * Handles the outcome of clearing one cache item. On success it adds the item's bytes to the
 * cleaned total, removes the item from the hidden cache and safe-to-clean groups, and then calls
 * clearCache with the same callback. On failure it only runs the callback.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.entities.CleanerResultItem

class ClearCacheResultHandler (
    private val item: CleanerResultItem,
    private val callback: () -> Unit
): (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            CleanerStation.updateCleanedSize(
                CleanerStation.currentCleanedSize()
                        + item.uiState.value.bytes
            )
            // The item is removed from both groups, so the totals and the two lists stay in step.
            CleanerStation.hiddenCache!!.items = (
                    CleanerStation.hiddenCache!!.uiState.value.items!! - item
            )
            CleanerStation.safeToCleanItem!!.items = (
                    CleanerStation.safeToCleanItem!!.uiState.value.items!! - item
            )
            CleanerStation.clearCache(callback)
        } else {
            callback()
        }
    }
}
