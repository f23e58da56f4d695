package com.bellarix.combocleaner.screens

import com.bellarix.combocleaner.DemoApp

/** Resets buyScreenIndex and navigates to the buy screen. */
internal object OpenBuyScreenAction : () -> Unit {
    override fun invoke() {
        // The reset happens even if getActivity() returns null and navigation is skipped.
        buyScreenIndex = 0
        DemoApp.getActivity()?.navigate(Screen.BuyScreen.route)
    }
}
