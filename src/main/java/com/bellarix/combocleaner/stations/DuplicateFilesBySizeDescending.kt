package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.entities.CleanerResultItem

/**
 * Orders result items by bytes, largest first, by swapping the arguments to compareValues; this
 * matches the downloads comparator.
 */
class DuplicateFilesBySizeDescending: Comparator<CleanerResultItem> {
    override fun compare(o1: CleanerResultItem, o2: CleanerResultItem): Int {
        return o1.uiState.value.let { item1 ->
            o2.uiState.value.let { item2 ->
                compareValues(item2.bytes, item1.bytes)
            }
        }
    }
}
