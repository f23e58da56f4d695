/*
 * Opens the drawer when its current value is Closed and otherwise closes it, suspending until
 * done.
 */
package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.material.DrawerState
import androidx.compose.material.DrawerValue

private suspend fun toggleDrawer(drawerState: DrawerState) =
    if (drawerState.currentValue == DrawerValue.Closed) drawerState.open() else drawerState.close()
