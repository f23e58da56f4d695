package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.CleanerResultItem
import com.bellarix.combocleaner.screens.Screen

/**
 * Side-menu entry of the About screen; it has no scan of its own.
 */
object AboutStation : StationBase<CleanerResultItem>() {
    init {
        screenRoute = Screen.AboutScreen.route
        titleResId = R.string.About
        icon = R.drawable.ic_about
        onlyForSideMenu = true
    }
}
