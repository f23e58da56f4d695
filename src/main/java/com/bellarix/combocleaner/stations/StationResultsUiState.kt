/*
 * Holds a station's scan results and the totals of the current selection.
 */
package com.bellarix.combocleaner.stations

data class StationResultsUiState<T>(
    var resultList: List<T> = emptyList(),
    val selectedCount: Int = 0,
    val selectedBytes: Long = 0,
    val isAllSelected: Boolean = false
)
