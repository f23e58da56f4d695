/*
 * Parameterless action that runs BoosterStation.killSelectedAppsAccessibility each time it is
 * invoked.
 */
package com.bellarix.combocleaner.stations

internal object BoosterStationClearAction : () -> Unit {
    override fun invoke() {
        BoosterStation.killSelectedAppsAccessibility()
    }
}
