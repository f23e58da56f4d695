/*
 * Chooses which booster screen to show from the station's status. Moving between landing,
 * scanning, results, cleaning and exit happens only when BoosterStation changes that status.
 */
package com.bellarix.combocleaner.screens.booster

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.stations.BoosterStation

@Composable
fun BoosterUiController() {
	val baseUiState by BoosterStation.baseUiState.collectAsState()

	when (baseUiState.status) {
		StationStatus.IDLE -> {
			BoosterLandingScreen()
		}
		
		StationStatus.STARTED -> {
			BoosterScanningScreen()
		}
		
		StationStatus.RESULTS -> {
			BoosterResultsScreen()
		}
		
		StationStatus.CLEANING -> {
			BoosterCleaningScreen()
		}
		
		StationStatus.FINISHED -> {
			BoosterExitScreen()
		}
		
		// An empty scan result skips the results and cleaning screens and goes straight to the
		// same exit screen as a finished clean.
		StationStatus.EMPTY_RESULT -> {
			BoosterExitScreen()
		}
		else -> {}
		
	}
}
