package com.bellarix.combocleaner.screens

import q2.n_2

internal object NotificationsTextSizeSetter : (n_2) -> Unit {

    override fun invoke(value: n_2) {
        // Overwrites the shared label size without comparing and without calling
        // checkLabelValueFonts.
        textSizeSettingsLabel = value
    }
}
