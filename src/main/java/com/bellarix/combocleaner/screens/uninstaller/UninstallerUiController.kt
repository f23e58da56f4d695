package com.bellarix.combocleaner.screens.uninstaller

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.stations.InstalledAppsStation

@Composable
fun UninstallerUiController() {
	val baseUiState by InstalledAppsStation.baseUiState.collectAsState()

	// Station status alone picks the screen. While the selected apps are uninstalled (CLEANING)
	// the system prompts run over the results list, which stays shown.
	when (baseUiState.status) {
		StationStatus.IDLE -> {
			UninstallerLandingScreen()
		}

		StationStatus.STARTED -> {
			UninstallerScanningScreen()
		}

		StationStatus.RESULTS, StationStatus.CLEANING -> {
			UninstallerResultsScreen()
		}
		else -> {}
	}
}
