package com.bellarix.combocleaner.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates

/** Hides the promo art when it gets less than 100 px wide. */
internal class DroidVisibilityListener(
    private val droidVisible: MutableState<Boolean>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(it: LayoutCoordinates) {
        // The width is in pixels, not dp, and this never sets the flag back to true.
        if (it.size.width < 100) {
            droidVisible.value = false
        }
    }
}
