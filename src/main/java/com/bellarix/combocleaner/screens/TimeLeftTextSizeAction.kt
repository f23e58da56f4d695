package com.bellarix.combocleaner.screens

import androidx.compose.ui.unit.TextUnit

/** Stores the text size chosen for the time-left box. */
internal object TimeLeftTextSizeAction : (TextUnit) -> Unit {
    override fun invoke(textSize: TextUnit) {
        // Writes a shared top-level value; each call replaces the previous size.
        textSizeTimeLeftBox = textSize
    }
}
