/*
 * Sets the installed-apps station's status to RESULTS when invoked as a no-argument callback.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.enums.StationStatus

internal object ClearSelectedFinish : () -> Unit {
  override fun invoke() {
    InstalledAppsStation.updateStatus(StationStatus.RESULTS)
  }
}
