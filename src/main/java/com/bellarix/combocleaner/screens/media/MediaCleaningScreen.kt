/*
 * Shows cleaning progress by collecting MediaStation.baseUiState and mapping each value into a
 * ProgressScreenModel for ProgressScreen. Every new state value recomposes the screen and rebuilds
 * the model with the latest progress, status text and current item.
 */
package com.bellarix.combocleaner.screens.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.screen_models.ProgressScreenModel
import com.bellarix.combocleaner.entities.screen_models.ProgressScreenUiState
import com.bellarix.combocleaner.screens.base.ProgressScreen
import com.bellarix.combocleaner.stations.MediaStation

@Composable
fun MediaCleaningScreen(
) {
    // The flow stays subscribed while this composable is in composition. currentStatusResId is
    // resolved to text on each recomposition.
    val baseUiState by MediaStation.baseUiState.collectAsState()

    ProgressScreen(
        screenModel = ProgressScreenModel().apply {
            assignFrom(
                ProgressScreenUiState(
                    title = stringResource(R.string.Cleaning),
                    progress = baseUiState.progress,
                    actionName = stringResource(baseUiState.currentStatusResId),
                    actionDetails = baseUiState.currentItem
                )
            )
        }
    )
}
