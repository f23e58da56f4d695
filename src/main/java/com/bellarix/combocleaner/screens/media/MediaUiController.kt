/*
 * Chooses which media screen to compose. MediaUiController maps the status in
 * MediaStation.baseUiState to a screen. In the results phase, MediaResultsUiController picks
 * between the selection list and the active station's detail views, using the active station type
 * and preview flag from mediaUiState.
 */
package com.bellarix.combocleaner.screens.media

import com.bellarix.combocleaner.enums.MediaStationType
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.stations.MediaStation
import com.bellarix.combocleaner.stations.media.SimilarImageStation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

@Composable
fun MediaResultsUiController() {
    val mediaState by MediaStation.mediaUiState.collectAsState()

    if (mediaState.activeMediaStation == MediaStationType.NONE)
        MediaResultsScreen()
    else {
        // With a station type set but no station object available, nothing is composed in this
        // pass.
        val currentStation = MediaStation.activeStation ?: return
        val baseImageState by currentStation.baseImageUiState.collectAsState()
        val anyItem = baseImageState.items.isEmpty()
        if (anyItem)
            MediaResultsScreen()

        // none on an empty list is true, so an empty result list also resets the active station
        // here, after the MediaResultsScreen call above.
        if (baseImageState.items.none { !it.uiState.value.deleted }) {
            //When all items are resolved (deleted) return to selection screen by resetting the active media station
            MediaStation.setActiveMediaStation(MediaStationType.NONE)
        }
        else if (mediaState.previewScreen) {
            MediaResultsPreviewScreen()
        }
        else if (currentStation == SimilarImageStation){
            MediaResultsSimilarScreen()
        }
        else {
            // The station is handed to the thumbs screen through this top-level variable, so it is
            // set before MediaResultsThumbsScreen is composed.
            mediaResultsThumbsScreenStation = currentStation
            MediaResultsThumbsScreen()
        }
    }
}

@Composable
fun MediaUiController() {
    val state by MediaStation.baseUiState.collectAsState()
    // Any status not listed here composes nothing.
    when(state.status){
        StationStatus.IDLE -> MediaLandingScreen()
        StationStatus.STARTED -> MediaScanningScreen()
        StationStatus.RESULTS -> MediaResultsUiController()
        StationStatus.CLEANING -> MediaCleaningScreen()
        StationStatus.FINISHED -> MediaExitScreen()
        else -> {}
    }
}
