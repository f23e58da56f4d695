/*
 * Shows the summary after cleaning: the number of cleaned items and their total size, formatted by
 * toBytesString, both read from the cleaner station state. The back-to-dashboard button uses a
 * remembered once-only guard, so the first tap navigates back and resets the station, and later
 * taps do nothing.
 */
package com.bellarix.combocleaner.screens.cleaner

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.entities.screen_models.ExitScreenModel
import com.bellarix.combocleaner.entities.screen_models.ExitScreenUiState
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.screens.base.ExitScreen
import com.bellarix.combocleaner.stations.CleanerStation
import com.bellarix.combocleaner.utils.DrawableResolver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

@Composable
fun CleanerExit() {
  // Recomposes whenever cleanedCount or cleanedSize changes in the station state.
  val cleanerState by CleanerStation.baseUiState.collectAsState()

  var backPressed by remember {
    mutableStateOf(false)
  }

  val action: () -> Unit = remember {
    {
      // A second tap finds the flag set and does nothing. If DemoApp.activity is null, only the
      // navigation is skipped.
      if (!backPressed) {
        backPressed = true
        DemoApp.activity?.navigateBack()
        CleanerStation.startOver()
      }
    }
  }

  ExitScreen(
    screenModel = ExitScreenModel().apply {
      assignFrom(
        ExitScreenUiState(
          icon = DrawableResolver.getDrawable(R.drawable.ic_cleaned),
          firstLineText = stringResource(R.string.CleanerExitTitle, cleanerState.cleanedCount),
          secondLineText = cleanerState.cleanedSize.toBytesString()
        )
      )
      // The remembered action is passed directly, unlike the empty result screen, which wraps it
      // in a new lambda on each recomposition.
      assignFrom(
        BaseScreenUiState(
          topText = stringResource(R.string.CleanerExitTopText),
          bottomBarButtonText = stringResource(R.string.BackToDashBoard),
          bottomBarButtonAction = action
        ),
        null
      )
    }
  )
}
