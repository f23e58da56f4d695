package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue

/**
 * Closed opens the drawer and any other value closes it; both calls suspend until the animation
 * ends.
 */
private suspend fun toggleDrawer(drawerState: DrawerState) =
    if (drawerState.currentValue == DrawerValue.Closed) drawerState.open() else drawerState.close()
