package com.bellarix.combocleaner.stations

import androidx.compose.foundation.lazy.LazyListState
import com.bellarix.combocleaner.enums.BoosterTabs

/**
 * One entry per tab, each starting at LazyListState(0, 0), so lookup by any tab finds a value.
 */
data class BoosterUiState(
    val activeTab: BoosterTabs = BoosterTabs.NOTIFICATIONS,
    val resultsCount: Int = 0,
    var listStateMap: Map<BoosterTabs, LazyListState> = mapOf(
        BoosterTabs.NOTIFICATIONS to LazyListState(0, 0),
        BoosterTabs.TIMES_OPENED to LazyListState(0, 0),
        BoosterTabs.NETWORK_USAGE to LazyListState(0, 0),
        BoosterTabs.BATTERY_DRAINER to LazyListState(0, 0),
    )
)
