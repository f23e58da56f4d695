package com.bellarix.combocleaner.screens

import q2.n_2

internal object SystemApsTextSizeSetter : (n_2) -> Unit {

    override fun invoke(value: n_2) {
        // Writes the label size, not a separate one, and overwrites it unconditionally.
        textSizeSettingsLabel = value
    }
}
