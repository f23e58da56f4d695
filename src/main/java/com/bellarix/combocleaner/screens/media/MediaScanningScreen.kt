/*
 * Renders media scan progress. It collects MediaStation's baseUiState as Compose state and copies
 * its progress, status text and current item into a ProgressScreenModel, which the shared
 * ProgressScreen draws.
 */
package com.bellarix.combocleaner.screens.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.screen_models.ProgressScreenModel
import com.bellarix.combocleaner.entities.screen_models.ProgressScreenUiState
import com.bellarix.combocleaner.screens.base.ProgressScreen
import com.bellarix.combocleaner.stations.MediaStation

@Composable
fun MediaScanningScreen() {
    // Reading .value below subscribes this composable, so every emitted state recomposes it and
    // rebuilds the model.
    val scanningState = MediaStation.baseUiState.collectAsState()

    ProgressScreen(
        screenModel = ProgressScreenModel().apply {
            assignFrom(
                ProgressScreenUiState(
                    title = stringResource(R.string.Scanning),
                    progress = scanningState.value.progress,
                    actionName = stringResource(scanningState.value.currentStatusResId),
                    actionDetails = scanningState.value.currentItem,
                )
            )
        },
    )
}
