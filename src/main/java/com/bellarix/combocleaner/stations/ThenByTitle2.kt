/*
 * Uses the base comparator's order and falls back to ascending title only on a tie. Both items'
 * uiState must be a CleanerResultItemUiState, or the cast throws.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.entities.CleanerResultItemUiState
import com.bellarix.combocleaner.entities.InstalledApp

class ThenByTitle2(private val baseComparator: Comparator<InstalledApp>) :
  Comparator<InstalledApp> {
  override fun compare(a: InstalledApp, b: InstalledApp): Int {
    val result = baseComparator.compare(a, b)
    return if (result == 0)
      compareValues((a.uiState.value as CleanerResultItemUiState).title,
        (b.uiState.value as CleanerResultItemUiState).title)
    else result
  }
}
