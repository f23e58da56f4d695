package com.bellarix.combocleaner.stations

import c0.f0_2
import com.bellarix.combocleaner.enums.BoosterTabs

/**
 * One entry per tab, each starting at f0_2(0, 0), so lookup by any tab finds a value.
 */
data class BoosterUiState(
    val activeTab: BoosterTabs = BoosterTabs.NOTIFICATIONS,
    val resultsCount: Int = 0,
    var listStateMap: Map<BoosterTabs, f0_2> = mapOf(
        BoosterTabs.NOTIFICATIONS to f0_2(0, 0),
        BoosterTabs.TIMES_OPENED to f0_2(0, 0),
        BoosterTabs.NETWORK_USAGE to f0_2(0, 0),
        BoosterTabs.BATTERY_DRAINER to f0_2(0, 0),
    )
)
