/*
 * Shows the antivirus completion screen after a cleaning, building its text from the station's
 * cleaned count and cleaned size. As on the empty-results screen, the bottom button runs a
 * one-shot action that navigates back and resets the station after a delay. Content and base bar
 * state are assigned into one exit model before it is rendered.
 */
package com.bellarix.combocleaner.screens.antivirus

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.entities.screen_models.ExitScreenModel
import com.bellarix.combocleaner.entities.screen_models.ExitScreenUiState
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.screens.base.ExitScreen
import com.bellarix.combocleaner.stations.AntivirusStation
import com.bellarix.combocleaner.utils.DrawableResolver
import com.bellarix.combocleaner.utils.Run

@Composable
fun AntivirusExitScreen() {

    // Guards the button so repeated taps cause only one navigation and one delayed reset.
    val backPressed = remember { mutableStateOf(false) }
    val state = AntivirusStation.baseUiState.collectAsState()
    val action = remember(backPressed) {
        {
            if(!backPressed.value) {
                backPressed.value = true
                DemoApp.activity?.navigateBack()
                // The reset runs 1000 ms after back navigation is requested, not at the same
                // moment.
                Run.after(1000) {
                    // Resets the station
                    AntivirusStation.startOver()
                }
            }
        }
    }

    val model = ExitScreenModel()
    model.assignFrom(
        ExitScreenUiState(
            firstLineText = if(state.value.cleanedCount == 1) {
                stringResource(R.string.ThreatRemoved)
            } else {
                stringResource(
                    R.string.CountThreatsRemoved, state.value.cleanedCount,
                )
            },
            secondLineText = if(state.value.cleanedSize > 0) {
                state.value.cleanedSize.toBytesString()
            } else {
                ""
            },
            icon = DrawableResolver.getDrawable(R.drawable.ic_cleaned_antivirus)
        )
    )

    model.assignFrom(
        BaseScreenUiState(
            topText = stringResource(R.string.ThreatsRemoved),
            bottomBarButtonText = stringResource(R.string.BackToDashBoard),
            bottomBarButtonAction = action
        ),
        null
    )

    ExitScreen(screenModel = model)
}
