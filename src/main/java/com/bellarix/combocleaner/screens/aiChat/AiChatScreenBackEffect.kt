package com.bellarix.combocleaner.screens.aiChat

import com.bellarix.combocleaner.DemoApp

import l0.a2_2
import l0.x3_2

/**
 * Navigates back when the drawer is closed, otherwise closes the drawer
 */
internal suspend fun navigateBackOnClosed(scaffoldState: x3_2) {
    // Any state other than Closed calls b() instead of navigating back.
    when (scaffoldState.a.a.g.value) {
        // With no activity from DemoApp, the ?. call makes this branch do nothing.
        a2_2.Closed -> DemoApp.getActivity()?.navigateBack()
        else -> scaffoldState.a.b()
    }
}
