package com.bellarix.combocleaner.screens

import q2.n_2

internal object ValueTextSizeSetter : (n_2) -> Unit {

    override fun invoke(value: n_2) {
        val current = textSizeSettingsValue
        // Same shrink-only rule as the label setter, applied to the value size.
        if ((if (current != null) n_2.c(current.a) else Float.MAX_VALUE) > n_2.c(value.a)) {
            textSizeSettingsValue = value
            checkLabelValueFonts()
        }
    }
}
