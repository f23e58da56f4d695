/*
 * Keeps the smallest text size offered for setting values, and rechecks the label and value fonts
 * each time a smaller size replaces the stored one.
 */
package com.bellarix.combocleaner.screens

import androidx.compose.ui.unit.TextUnit

internal object ValueTextSizeSetter : (TextUnit) -> Unit {

    override fun invoke(value: TextUnit) {
        val current = textSizeSettingsValue
        if ((current?.value ?: Float.MAX_VALUE) > value.value) {
            textSizeSettingsValue = value
            checkLabelValueFonts()
        }
    }
}
