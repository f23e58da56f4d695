/*
 * Shows the no-results exit view for an image station. It builds an ExitScreenModel, fills it
 * first with the station's no-results text and icon, then with the title bar and bottom button,
 * and passes it to ExitScreen. The top-bar back action and the bottom button both reset the active
 * media station to NONE, so either way of leaving has the same effect. The four previews render
 * the screen for each image station object.
 */
package com.bellarix.combocleaner.screens.media

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.entities.screen_models.ExitScreenModel
import com.bellarix.combocleaner.entities.screen_models.ExitScreenUiState
import com.bellarix.combocleaner.enums.MediaStationType
import com.bellarix.combocleaner.screens.base.ExitScreen
import com.bellarix.combocleaner.stations.MediaStation
import com.bellarix.combocleaner.stations.media.BadQualityImageStation
import com.bellarix.combocleaner.stations.media.BaseImageStation
import com.bellarix.combocleaner.stations.media.BrightImageStation
import com.bellarix.combocleaner.stations.media.OldImageStation
import com.bellarix.combocleaner.stations.media.SimilarImageStation
import com.bellarix.combocleaner.utils.DrawableResolver

@Composable
fun EmptyEmptyResultsScreen(
    station: BaseImageStation,
) {
    // The model is rebuilt on every recomposition because stringResource must be read inside
    // composition. The two assignFrom calls each fill a separate part of the model.
    ExitScreen(
        screenModel = ExitScreenModel().apply {
            assignFrom(
                ExitScreenUiState(
                    firstLineText = stringResource(station.noResultsResId),
                    icon = DrawableResolver.getDrawable(R.drawable.ic_no_results_antivirus),
                    secondLineText = "",
                )
            )
            // The back arrow and the bottom button run identical lambdas that set the active
            // station to MediaStationType.NONE. They do not navigate directly.
            assignFrom(
                BaseScreenUiState(
                    topText = stringResource(station.titleResId),
                    topBarBackAction = {
                        MediaStation.setActiveMediaStation(MediaStationType.NONE)
                    },
                    bottomBarButtonText = stringResource(R.string.Back),
                    bottomBarButtonAction = {
                        MediaStation.setActiveMediaStation(MediaStationType.NONE)
                    }
                ),
                { }
            )
        }
    )
}

/**
 * Each preview passes a station object directly, so the title and no-results text come from that
 * object's resource ids.
 */
@Preview(showBackground = true)
@Composable
fun EmptyEmptyResultsScreenPreviewOldImageStation() {
    EmptyEmptyResultsScreen(OldImageStation)
}

@Preview(showBackground = true)
@Composable
fun EmptyEmptyResultsScreenPreviewBrightImageStation() {
    EmptyEmptyResultsScreen(BrightImageStation)
}

@Preview(showBackground = true)
@Composable
fun EmptyEmptyResultsScreenPreviewSimilarImageStation() {
    EmptyEmptyResultsScreen(SimilarImageStation)
}

@Preview(showBackground = true)
@Composable
fun EmptyEmptyResultsScreenPreviewBadQualityImageStation() {
    EmptyEmptyResultsScreen(BadQualityImageStation)
}
