/*
 * Holds a cleaner station's scroll position, its flattened result items, and the flattened item
 * list shown in the UI.
 */
package com.bellarix.combocleaner.stations

import androidx.compose.foundation.lazy.LazyListState
import com.bellarix.combocleaner.entities.CleanerResultItem

data class CleanerStationUiState(
    var listState: LazyListState = LazyListState(0, 0),
    var flatResultList: List<CleanerResultItem> = listOf(),
    var flatUiList: List<CleanerResultItem> = listOf()
)
