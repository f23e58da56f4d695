/*
 * Passes the show-system-apps toggle to the settings station, then saves the same value to shared
 * preferences.
 */
package com.bellarix.combocleaner.screens

import com.bellarix.combocleaner.stations.SettingsStation
import com.bellarix.combocleaner.utils.SharedPreferences

internal object ShowSystemAppsChange : (Boolean) -> Unit {

    override fun invoke(value: Boolean) {
        SettingsStation.changeShowSystemApps(value)
        SharedPreferences.showSystemApps = value
    }
}
