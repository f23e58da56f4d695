package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.entities.CleanerResultItem

/**
 * Orders result items by bytes, largest first, by swapping the arguments to compareValues.
 */
class DownloadsBySizeDescending: Comparator<CleanerResultItem> {
    override fun compare(o1: CleanerResultItem, o2: CleanerResultItem): Int {
        return compareValues(o2.uiState.value.bytes, o1.uiState.value.bytes)
    }
}
