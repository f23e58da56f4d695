/*
 * Mutable screen state for one media station: byte and item totals, the active station (NONE by
 * default), preview flags and results-screen text.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.enums.MediaStationType

data class MediaStationUiState(
    var bytes: Long = 0,
    var count: Long = 0,
    var activeMediaStation: MediaStationType = MediaStationType.NONE,

    var previewScreen: Boolean = false,
    var allMediaAdded: Boolean = false,
    var hiddenDotsCount: Int = 0,

    var fetchingResults: Boolean = false,
    var resultsScreenText: String = "",
    var stopUpdate: Boolean = false
)
