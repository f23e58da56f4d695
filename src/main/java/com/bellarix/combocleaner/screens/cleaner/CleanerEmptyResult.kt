/*
 * Shows the result screen for a scan that found nothing to clean, with one button that leaves the
 * screen and resets the cleaner station. A remembered flag makes repeated taps run that work only
 * once while this composable stays in composition.
 */
package com.bellarix.combocleaner.screens.cleaner

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.entities.screen_models.ExitScreenModel
import com.bellarix.combocleaner.entities.screen_models.ExitScreenUiState
import com.bellarix.combocleaner.screens.base.ExitScreen
import com.bellarix.combocleaner.stations.CleanerStation
import com.bellarix.combocleaner.utils.DrawableResolver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

@Composable
fun CleanerEmptyResultScreen() {

  // Survives recomposition but starts false again if the screen leaves composition and comes back.
  var backPressed by remember {
    mutableStateOf(false)
  }

  // The same lambda instance is kept across recompositions, and it reads and writes backPressed
  // through the delegated state.
  val action: () -> Unit = remember {
    {
      if (!backPressed) {
        backPressed = true
        DemoApp.activity?.navigateBack()
        // This reset still runs when DemoApp.activity is null and the navigation call is skipped.
        CleanerStation.startOver()
      }
    }
  }

  ExitScreen(
    screenModel = ExitScreenModel().apply {
      assignFrom(
        ExitScreenUiState(
          icon = DrawableResolver.getDrawable(R.drawable.ic_no_results_cleaner),
          firstLineText = stringResource(R.string.NoJunkFilesFound)
        )
      )
      assignFrom(
        BaseScreenUiState(
          topText = stringResource(R.string.NoJunkFilesFound),
          bottomBarButtonText = stringResource(R.string.BackToDashBoard),
          bottomBarButtonAction = { action() }
        ),
        null
      )
    }
  )
}
