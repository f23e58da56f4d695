/*
 * Shows InstalledAppsStation's progress while it loads the installed apps, in the shared
 * ProgressScreen with a fixed Scanning title. A new model is built from the collected state on
 * every recomposition.
 */
package com.bellarix.combocleaner.screens.uninstaller

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource

import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.screen_models.ProgressScreenModel
import com.bellarix.combocleaner.entities.screen_models.ProgressScreenUiState
import com.bellarix.combocleaner.screens.base.ProgressScreen
import com.bellarix.combocleaner.stations.InstalledAppsStation

@Composable
fun UninstallerScanningScreen() {
    // Collected as state so the progress screen follows the station as it loads the apps.
    val baseUiState by InstalledAppsStation.baseUiState.collectAsState()

    ProgressScreen(
        screenModel = ProgressScreenModel().apply {
            // The status text comes from a string resource id in the station state, so that id
            // must resolve to a string; stringResource throws on an unknown one.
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
