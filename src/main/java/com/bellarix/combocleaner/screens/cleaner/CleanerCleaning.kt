/*
 * Renders the cleaning progress screen from the cleaner station's shared UI state. Each new
 * emission recomposes it with the current progress, the status text looked up from a string
 * resource id, and the item being processed.
 */
package com.bellarix.combocleaner.screens.cleaner

import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.screen_models.ProgressScreenModel
import com.bellarix.combocleaner.entities.screen_models.ProgressScreenUiState
import com.bellarix.combocleaner.screens.base.ProgressScreen
import com.bellarix.combocleaner.stations.CleanerStation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource

@Composable
fun CleanerCleaning() {
  // collectAsState with no initial value reads a StateFlow, so each progress or item update
  // triggers recomposition.
  val cleanerState by CleanerStation.baseUiState.collectAsState()
  ProgressScreen(
    screenModel = ProgressScreenModel().apply {
      // A fresh model is built and filled on every recomposition.
      assignFrom(
        ProgressScreenUiState(
          progress = cleanerState.progress,
          title = stringResource(R.string.Cleaning),
          actionName = stringResource(cleanerState.currentStatusResId),
          actionDetails = cleanerState.currentItem
        )
      )
    }
  )
}
