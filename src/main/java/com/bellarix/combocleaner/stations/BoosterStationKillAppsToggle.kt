/*
 * Switch handler: true calls killSelectedAppsAccessibility, and false calls BoosterStation.reset
 * instead.
 */
package com.bellarix.combocleaner.stations

internal object BoosterStationKillAppsToggle : (Boolean) -> Unit {
    override fun invoke(new: Boolean) {
        if (new) BoosterStation.killSelectedAppsAccessibility() else BoosterStation.reset()
    }
}
