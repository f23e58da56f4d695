/*
 * Holds the uninstaller's active tab and one scroll state per tab. Every tab starts at the first
 * item with no offset.
 */
package com.bellarix.combocleaner.stations

import androidx.compose.foundation.lazy.LazyListState

import com.bellarix.combocleaner.enums.UninstallerTabs

data class InstalledAppsStationUiState(
  var activeTab: UninstallerTabs = UninstallerTabs.ALL_APPS,
  var listStateMap: Map<UninstallerTabs, LazyListState> = mapOf(
    UninstallerTabs.ALL_APPS to LazyListState(0, 0),
    UninstallerTabs.RARELY_USED to LazyListState(0, 0),
    UninstallerTabs.BY_SIZE to LazyListState(0, 0)
  ),
)
