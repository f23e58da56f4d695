package com.bellarix.combocleaner.stations

import c0.f0_2
import com.bellarix.combocleaner.entities.CleanerResultItem

/**
 * flatResultList and flatUiList are kept as separate lists; both default to empty.
 */
data class CleanerStationUiState(
    var listState: f0_2 = f0_2(0, 0),
    var flatResultList: List<CleanerResultItem> = listOf(),
    var flatUiList: List<CleanerResultItem> = listOf()
)
