package com.bellarix.combocleaner.screens

import androidx.compose.ui.unit.TextUnit

internal object SystemAppsTextSizeSetter : (TextUnit) -> Unit {

    override fun invoke(value: TextUnit) {
        // Writes the label size, not a separate one, and like the label rows only ever shrinks it.
        LabelTextSizeSetter(value)
    }
}
