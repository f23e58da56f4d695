/*
 * Shows the summary after media cleaning for the active image station, with the number of removed
 * items and their total size. It collects the station's baseImageUiState, so the figures update
 * while the screen is visible. The bottom button navigates back through the app activity and then
 * starts the media flow over.
 */
package com.bellarix.combocleaner.screens.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.entities.screen_models.ExitScreenModel
import com.bellarix.combocleaner.entities.screen_models.ExitScreenUiState
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.screens.base.ExitScreen
import com.bellarix.combocleaner.stations.MediaStation
import com.bellarix.combocleaner.utils.DrawableResolver

@Composable
fun MediaExitScreen() {
    // backPressed is remembered so the guard survives recomposition. Repeated taps before the
    // screen leaves do nothing, so navigateBack and startOver run at most once while this screen
    // stays in composition.
    var backPressed by remember { mutableStateOf(false) }
    // Handles the back action only once
    val onBackAction: () -> Unit = {
        if (!backPressed) {
            backPressed = true
            DemoApp.activity?.navigateBack()
            // startOver runs after navigateBack. If the activity is null, navigation is skipped
            // but startOver still runs.
            MediaStation.startOver()
        }
    }
    // With no active station, the composable returns without drawing anything.
    val station = MediaStation.activeStation ?: return
    val uiState by station.baseImageUiState.collectAsState()
    ExitScreen(
        screenModel = ExitScreenModel().apply {
            // removedCount fills the placeholder in the title string, and toBytesString formats
            // removedBytes for the second line.
            assignFrom(
                ExitScreenUiState(
                    firstLineText = stringResource(R.string.MediaExitTitle, uiState.removedCount),
                    secondLineText = uiState.removedBytes.toBytesString(),
                    icon = DrawableResolver.getDrawable(R.drawable.ic_cleaned),
                )
            )
            // Only the bottom button gets an action here. No top-bar back action is set.
            assignFrom(
                BaseScreenUiState(
                    topText = stringResource(R.string.MediaExitTopText),
                    bottomBarButtonText = stringResource(R.string.BackToDashBoard),
                    bottomBarButtonAction = { onBackAction() },
                ),
                null
            )
        }
    )
}
