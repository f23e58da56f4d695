/*
 * Chooses the antivirus feature's screen from AntivirusStation's status and swaps screens whenever
 * a new status arrives. Each listed status maps to exactly one screen, and any other status draws
 * nothing at all.
 */
package com.bellarix.combocleaner.screens.antivirus

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.stations.AntivirusStation

@Composable
fun AntivirusUiController() {
	val baseUiState by AntivirusStation.baseUiState.collectAsState()

	// Station status alone picks the screen.
	when (baseUiState.status) {
		StationStatus.IDLE -> {
			AntivirusLandingScreen()
		}

		StationStatus.STARTED -> {
			AntivirusScanningScreen()
		}

		StationStatus.RESULTS -> {
			AntivirusResultsScreen()
		}

		StationStatus.CLEANING -> {
			AntivirusCleaningScreen()
		}

		StationStatus.FINISHED -> {
			AntivirusExitScreen()
		}

		StationStatus.EMPTY_RESULT -> {
			AntivirusEmptyResultsScreen()
		}
		else -> {}
	}
}
