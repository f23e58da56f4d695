/*
 * Renders the scanning progress screen from the cleaner station's shared state. It matches the
 * cleaning screen except for its title, showing progress, the status string looked up by resource
 * id, and the current item.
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
fun CleanerScanning() {
  val cleanerState by CleanerStation.baseUiState.collectAsState()
  ProgressScreen(
    screenModel = ProgressScreenModel().apply {
      // currentStatusResId has to name a valid string resource, because stringResource resolves it
      // on every recomposition.
      assignFrom(
        ProgressScreenUiState(
          progress = cleanerState.progress,
          title = stringResource(R.string.Scanning),
          actionName = stringResource(cleanerState.currentStatusResId),
          actionDetails = cleanerState.currentItem
        )
      )
    }
  )
}
