/*
 * Shows the booster's final summary and the one button that leaves it. It reads two flows from
 * BoosterStation: the results state for how many apps were selected, and the base state for the
 * bytes released. It fills an ExitScreenModel through two assignFrom calls. Its button navigates
 * back and resets the station one second later.
 */
package com.bellarix.combocleaner.screens.booster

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
import com.bellarix.combocleaner.stations.BoosterStation
import com.bellarix.combocleaner.utils.DrawableResolver
import com.bellarix.combocleaner.utils.Run

@Composable
fun BoosterExitScreen() {
    val resultsUiState by BoosterStation.resultsUiState.collectAsState()
    val baseUiState by BoosterStation.baseUiState.collectAsState()

    // Guards against handling the button more than once
    var backPressed by remember { mutableStateOf(false) }


    ExitScreen(
        screenModel = ExitScreenModel().apply {
            // The singular text is used only when exactly one app was selected; zero or any larger
            // count uses the plural text with the count as its argument. The second line is shown
            // only when cleanedSize is above 10000, so 10000 leaves it empty and 10001 shows the
            // formatted size.
            assignFrom(
                state = ExitScreenUiState(
                    icon = DrawableResolver.getDrawable(R.drawable.ic_cleaned),
                    firstLineText = if (resultsUiState.selectedCount == 1) stringResource(R.string.AppClosed) else stringResource(
                        R.string.AppsClosed,
                        resultsUiState.selectedCount
                    ),
                    secondLineText = if (baseUiState.cleanedSize > 10000L) stringResource(
                        R.string.ReleasedMB,
                        baseUiState.cleanedSize.toBytesString()
                    ) else ""
                )
            )

            assignFrom(
                state = BaseScreenUiState(
                    topText = stringResource(R.string.BosterExitTopText),
                    bottomBarButtonText = stringResource(R.string.BackToDashBoard),
                    bottomBarButtonAction = {
                        if (!backPressed) {
                            // remember keeps this flag across recompositions, so once it is set,
                            // later taps on this screen do nothing.
                            backPressed = true
                            // When activity is null no navigation happens, but the reset below is
                            // still scheduled.
                            DemoApp.activity?.navigateBack()
                            // Deferring startOver by 1000 ms leaves the station's state untouched
                            // while the back navigation runs; the station is reset only after
                            // that.
                            Run.after(1000L) {
                                BoosterStation.startOver()
                            }
                        }
                    }
                ),
                null
            )
        }
    )
}
