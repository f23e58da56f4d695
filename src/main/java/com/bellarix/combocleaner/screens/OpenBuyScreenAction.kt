package com.bellarix.combocleaner.screens

import com.bellarix.combocleaner.DemoApp

/** Resets buyScreenIndex and navigates to the buy screen. */
internal object OpenBuyScreenAction : () -> Unit {
    override fun invoke() {
        // The reset happens even if DemoApp.activity is null and navigation is skipped.
        buyScreenIndex = 0
        DemoApp.activity?.navigate(Screen.BuyScreen.route)
    }
}
