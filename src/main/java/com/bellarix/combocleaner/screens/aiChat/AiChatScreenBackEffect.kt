package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.material.DrawerValue
import androidx.compose.material.ScaffoldState

import com.bellarix.combocleaner.DemoApp

/**
 * Navigates back when the drawer is closed, otherwise closes the drawer
 */
internal suspend fun navigateBackOnClosed(scaffoldState: ScaffoldState) {
    // Any state other than Closed closes the drawer instead of navigating back.
    when (scaffoldState.drawerState.currentValue) {
        // With no activity from DemoApp, the ?. call makes this branch do nothing.
        DrawerValue.Closed -> DemoApp.activity?.navigateBack()
        else -> scaffoldState.drawerState.close()
    }
}
