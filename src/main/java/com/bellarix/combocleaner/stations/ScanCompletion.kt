/*
 * Finishes an installed-apps scan while holding the station's scan lock. It publishes the
 * uninstaller route and the installed-app count, sets RESULTS, then runs the optional callback.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.utils.AppsUtils
import com.bellarix.combocleaner.utils.CcUtils

import kotlin.concurrent.withLock

internal class ScanCompletion(private val callBack: (() -> Unit)?) : () -> Unit {
  override fun invoke() {
    InstalledAppsStation.scanLock.withLock {
      with(InstalledAppsStation) {
        baseUpdate(Screen.UninstallerScreen.route, true)
        updateResultInfo(AppsUtils.getInstalledAppsCount(true).toString())
        selectionChanged()
        updateStatus(StationStatus.RESULTS)
        CcUtils.firebaseSetCustomKeys("InstalledAppsStarted", false)
        callBack?.invoke()
        // A stop requested during the scan is applied only here, after the callback. It resets the
        // flag, returns the station to IDLE and clears the result text.
        if (mustStop) {
          mustStop = false
          updateStatus(StationStatus.IDLE)
          updateResultInfo("")
        }
      }
    }
  }
}
