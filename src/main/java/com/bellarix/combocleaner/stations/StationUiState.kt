/*
 * Snapshot of a station's progress, status, result text and cleaning totals. StationBase replaces
 * it through copy, although noInternet and extraBoolean are declared var.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.CurrentItem
import com.bellarix.combocleaner.enums.StationStatus

data class StationUiState(
    val progress: Double = 0.0,
    val status: StationStatus = StationStatus.IDLE,
    val resultInfo: String = "",
    val lastScanDate: Long = 0,
    val cleanedCount: Int = 0,
    val cleanedSize: Long = 0,
    val currentStatusResId: Int = R.string.EmptyString,
    val currentItem: CurrentItem = CurrentItem(),
    var noInternet: Boolean = false,
    var extraBoolean: Boolean = false
)
