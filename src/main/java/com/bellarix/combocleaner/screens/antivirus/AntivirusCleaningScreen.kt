/*
 * Shows cleaning progress for the antivirus station by collecting its UI state and passing the
 * progress, the localized status text and the current item into a progress screen model, which is
 * rendered by the shared progress screen.
 */
package com.bellarix.combocleaner.screens.antivirus

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.entities.screen_models.ProgressScreenModel
import com.bellarix.combocleaner.entities.screen_models.ProgressScreenUiState
import com.bellarix.combocleaner.screens.base.ProgressScreen
import com.bellarix.combocleaner.stations.AntivirusStation

@Composable
fun AntivirusCleaningScreen() {

    // Collecting the flow as state makes this screen recompose each time the station publishes new
    // progress, status or item.
    val state = AntivirusStation.baseUiState.collectAsState()

    val model = ProgressScreenModel()
    model.assignFrom(ProgressScreenUiState(
        progress = state.value.progress,
        title = stringResource(R.string.Cleaning),
        actionName = stringResource(state.value.currentStatusResId),
        actionDetails = state.value.currentItem
    ))

    model.assignFrom(
        BaseScreenUiState(false)
    ) {
    }

    ProgressScreen(screenModel = model)
}
