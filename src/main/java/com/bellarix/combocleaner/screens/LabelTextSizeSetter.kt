package com.bellarix.combocleaner.screens

import androidx.compose.ui.unit.TextUnit

internal object LabelTextSizeSetter : (TextUnit) -> Unit {

    override fun invoke(value: TextUnit) {
        val current = textSizeSettingsLabel
        // Keeps only a smaller size. If the stored value is 14 and the new one is 12,
        // the new one is kept; 16 would be ignored. With nothing stored, Float.MAX_VALUE lets
        // the first value through.
        if ((current?.value ?: Float.MAX_VALUE) > value.value) {
            textSizeSettingsLabel = value
            // Runs only when the stored label size actually changed.
            checkLabelValueFonts()
        }
    }
}
