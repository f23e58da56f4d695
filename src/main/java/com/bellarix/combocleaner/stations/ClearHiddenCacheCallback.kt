/*
 * Runs after cache clearing. If any hidden cache entry is still non-empty, the group is kept;
 * otherwise it is removed from the safe-to-clean list and nulled. Either way the callback runs
 * first and the cache cleaner notification is closed afterwards.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.enums.NotificationType
import com.bellarix.combocleaner.utils.NotificationsUtil

class ClearHiddenCacheCallback (
    private val callback: () -> Unit
): () -> Unit {
    override fun invoke() {
        if (CleanerStation.hiddenCache!!.uiState.value.items.any {
            !(it.uiState.value).emptyItem
        }) {
            callback()
            NotificationsUtil.closeNotification(NotificationType.CACHE_CLEANER)
        } else {
            // every hidden cache entry was emptied, drop it from the safe to clean list
            CleanerStation.safeToCleanItem!!.items = (
                    CleanerStation.safeToCleanItem!!.uiState.value.items
                    - CleanerStation.hiddenCache!!
            )
            // Nulling must come after the subtraction, which dereferences hiddenCache with !!.
            CleanerStation.hiddenCache = null
            callback()
            NotificationsUtil.closeNotification(NotificationType.CACHE_CLEANER)
        }
    }
}
