/*
 * Shows the antivirus result screen when nothing was removed, choosing a no-internet or a
 * no-threats message from the station's noInternet flag. A remembered one-shot action navigates
 * back and later resets the station. The message, icon, top text and bottom button are all
 * assigned into one exit screen model before it is rendered.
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
import com.bellarix.combocleaner.screens.base.ExitScreen
import com.bellarix.combocleaner.stations.AntivirusStation
import com.bellarix.combocleaner.utils.DrawableResolver
import com.bellarix.combocleaner.utils.Run

@Composable
fun AntivirusEmptyResultsScreen() {

    val state = AntivirusStation.baseUiState.collectAsState()

    // Set on the first tap, so any later taps before the screen is gone do nothing, giving only
    // one back navigation and one reset.
    val backPressed = remember { mutableStateOf(false) }
    // Keyed on the remembered flag holder, which stays the same object across recompositions, so
    // the same lambda is kept.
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
            firstLineText = stringResource(
                if (state.value.noInternet) {
                    R.string.NoInternetConnection
                } else {
                    R.string.NoThreatsFound
                }
            ),
            icon = DrawableResolver.getDrawable(
                if (state.value.noInternet) {
                    R.drawable.ic_no_internet
                } else {
                    R.drawable.ic_no_results_antivirus
                }
            ),
        )
    )

    model.assignFrom(
        BaseScreenUiState(
            topText = stringResource(
                if (state.value.noInternet) {
                    R.string.NoInternetConnection
                } else {
                    R.string.NoThreatsFound
                }
            ),
            bottomBarButtonText = stringResource(R.string.BackToDashBoard),
            bottomBarButtonAction = action
        ),
        null
    )

    ExitScreen(screenModel = model)
}
