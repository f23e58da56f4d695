package com.bellarix.combocleaner.screens

import androidx.compose.ui.unit.TextUnit

internal object NotificationsTextSizeSetter : (TextUnit) -> Unit {

    override fun invoke(value: TextUnit) {
        // Overwrites the shared label size without comparing and without calling
        // checkLabelValueFonts.
        textSizeSettingsLabel = value
    }
}
