/*
 * Chooses the cleaner feature's screen from CleanerStation's status and swaps screens whenever a
 * new status arrives. Each listed status maps to exactly one screen, and any other status draws
 * nothing at all.
 */
package com.bellarix.combocleaner.screens.cleaner

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.stations.CleanerStation

@Composable
fun CleanerUiController() {
	val baseUiState by CleanerStation.baseUiState.collectAsState()

	// Station status alone picks the screen.
	when (baseUiState.status) {
		StationStatus.IDLE -> {
			CleanerLanding()
		}

		StationStatus.STARTED -> {
			CleanerScanning()
		}

		StationStatus.RESULTS -> {
			CleanerResult()
		}

		StationStatus.CLEANING -> {
			CleanerCleaning()
		}

		StationStatus.FINISHED -> {
			CleanerExit()
		}

		StationStatus.EMPTY_RESULT -> {
			CleanerEmptyResultScreen()
		}
		else -> {}
	}
}
