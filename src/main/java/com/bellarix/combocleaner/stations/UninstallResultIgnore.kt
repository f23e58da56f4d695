package com.bellarix.combocleaner.stations

import androidx.activity.result.ActivityResult

/**
 * Used where only launching the uninstall prompt matters; nothing is counted from its result.
 */
internal object UninstallResultIgnore : (ActivityResult) -> Unit {
  override fun invoke(p1: ActivityResult) {
    // the uninstall result is not used
  }
}
