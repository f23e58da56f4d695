/*
 * Sets the light theme through the settings station, writing no preference itself, unlike the
 * toggles.
 */
package com.bellarix.combocleaner.screens

import com.bellarix.combocleaner.enums.ThemeType
import com.bellarix.combocleaner.stations.SettingsStation

internal object ThemeLightAction : () -> Unit {

    override fun invoke() {
        SettingsStation.changeThemeTo(ThemeType.LIGHT)
    }
}
