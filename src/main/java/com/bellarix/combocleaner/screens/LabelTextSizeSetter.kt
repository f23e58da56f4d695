package com.bellarix.combocleaner.screens

import q2.n_2

internal object LabelTextSizeSetter : (n_2) -> Unit {

    override fun invoke(value: n_2) {
        val current = textSizeSettingsLabel
        // Keeps only a smaller size. If n_2.c gives 14 for the stored value and 12 for the new
        // one, the new one is kept; 16 would be ignored. With nothing stored, Float.MAX_VALUE lets
        // the first value through.
        if ((if (current != null) n_2.c(current.a) else Float.MAX_VALUE) > n_2.c(value.a)) {
            textSizeSettingsLabel = value
            // Runs only when the stored label size actually changed.
            checkLabelValueFonts()
        }
    }
}
