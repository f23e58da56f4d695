/*
 * Converts Float app-loading progress to Double and stores it.
 */
package com.bellarix.combocleaner.stations

object SetInstalledAppsProgress: (Float) -> Unit {
    override fun invoke(progress: Float) {
        CleanerStation.installedAppsProgress = progress.toDouble()
    }
}
