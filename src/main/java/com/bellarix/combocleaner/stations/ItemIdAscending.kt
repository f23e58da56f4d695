package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.entities.CleanerResultItem

/**
 * Orders result items by the id in their UI state, in natural ascending order via compareValues.
 */
class ItemIdAscending: Comparator<CleanerResultItem> {
    override fun compare(o1: CleanerResultItem, o2: CleanerResultItem): Int {
        return compareValues(o1.uiState.value.id, o2.uiState.value.id)
    }
}
