/*
 * Shows the booster's cleaning phase as a progress screen. A new ProgressScreenModel is built from
 * BoosterStation's shared base state on every recomposition.
 */
package com.bellarix.combocleaner.screens.booster

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource

import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.screen_models.ProgressScreenModel
import com.bellarix.combocleaner.entities.screen_models.ProgressScreenUiState
import com.bellarix.combocleaner.screens.base.ProgressScreen
import com.bellarix.combocleaner.stations.BoosterStation

@Composable
fun BoosterCleaningScreen() {
    // Collecting the flow as state makes this screen recompose each time the station publishes new
    // progress, status text or current item, so the bar and labels follow the cleaning work.
    val baseUiState by BoosterStation.baseUiState.collectAsState()

    ProgressScreen(
        screenModel = ProgressScreenModel().apply {
            assignFrom(
                ProgressScreenUiState(
                    progress = baseUiState.progress,
                    title = stringResource(R.string.Cleaning),
                    actionName = stringResource(baseUiState.currentStatusResId),
                    actionDetails = baseUiState.currentItem
                )
            )
        }
    )
}
