/*
 * Antivirus screen state: the two protection flags default to the stored preference values read at
 * each construction, and the list starts scrolled to the top.
 */
package com.bellarix.combocleaner.stations

import androidx.compose.foundation.lazy.LazyListState
import com.bellarix.combocleaner.utils.SharedPreferences

data class AntivirusUiState(
    val time: String = "",
    val webProtectionOn: Boolean = SharedPreferences.webProtectionOn,
    val realTimeOn: Boolean = SharedPreferences.realtimeOn,
    val scannedItemsCount: Int = 0,
    var itemsCount: Int = 0,
    var listState: LazyListState = LazyListState(0, 0),
)
