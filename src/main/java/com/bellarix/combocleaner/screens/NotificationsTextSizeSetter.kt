package com.bellarix.combocleaner.screens

import androidx.compose.ui.unit.TextUnit

internal object NotificationsTextSizeSetter : (TextUnit) -> Unit {

    override fun invoke(value: TextUnit) {
        // Writes the shared label size and, like the label rows, only ever shrinks it.
        LabelTextSizeSetter(value)
    }
}
