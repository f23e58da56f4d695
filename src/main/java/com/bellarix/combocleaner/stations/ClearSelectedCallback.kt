/*
 * Handles the result of one uninstall request from a chain of selected apps. The app counts as
 * cleaned only if its package is no longer installed.
 */
package com.bellarix.combocleaner.stations

import androidx.activity.result.ActivityResult

import com.bellarix.combocleaner.entities.CleanerResultItemUiState
import com.bellarix.combocleaner.entities.InstalledApp
import com.bellarix.combocleaner.extensions.isPackageInstalled

internal class ClearSelectedCallback(
  private val item: InstalledApp,
  private val index: Int
) : (ActivityResult) -> Unit {
  override fun invoke(p1: ActivityResult) {
    // The ActivityResult is not read. Success is judged only by whether the package is still
    // installed, so a cancelled dialog adds nothing to the totals.
    if (!(item.uiState.value as CleanerResultItemUiState).packageName.isPackageInstalled()) {
      InstalledAppsStation.updateCleanedCount(InstalledAppsStation.currentCleanedCount() + 1)
      InstalledAppsStation.updateCleanedSize(InstalledAppsStation.currentCleanedSize() + item.totalBytes)
      InstalledAppsStation.removedApps.add(item)
    }
    // This runs whether or not the app was removed, passing the next index on.
    InstalledAppsStation.clearSelected(index + 1)
  }
}
