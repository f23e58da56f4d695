/*
 * Shows the booster's scanning phase as a progress screen. The bar, the status text and the
 * current-item detail all come from BoosterStation's base state.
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
fun BoosterScanningScreen() {
    // The status text is a string resource id that is resolved on each recomposition, so the
    // station has to publish a valid id for as long as this phase is shown.
    val baseUiState by BoosterStation.baseUiState.collectAsState()


    ProgressScreen(
        screenModel = ProgressScreenModel().apply {
            assignFrom(
                ProgressScreenUiState(
                    progress = baseUiState.progress,
                    title = stringResource(R.string.Scanning),
                    actionName = stringResource(baseUiState.currentStatusResId),
                    actionDetails = baseUiState.currentItem
                )
            )
        }
    )

}
