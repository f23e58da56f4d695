/*
 * Sorts apps by title using String's natural order, which is case-sensitive. The cast throws for
 * any uiState other than CleanerResultItemUiState.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.entities.CleanerResultItemUiState
import com.bellarix.combocleaner.entities.InstalledApp

class TitleComparator : Comparator<InstalledApp> {
  override fun compare(a: InstalledApp, b: InstalledApp): Int =
    compareValues((a.uiState.value as CleanerResultItemUiState).title,
      (b.uiState.value as CleanerResultItemUiState).title)
}
