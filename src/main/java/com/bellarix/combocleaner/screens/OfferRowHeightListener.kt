/*
 * Turns the laid-out height of the best-value banner from pixels into whole dp for
 * OfferPlanContent, which uses the value to size the promo image.
 */
package com.bellarix.combocleaner.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.layout.LayoutCoordinates

/** Stores the measured row height in dp, plus one. */
internal class OfferRowHeightListener(
    private val density: Float,
    private val rowHeight: MutableIntState,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(it: LayoutCoordinates) {
        val measuredHeight = it.size.height / density
        // The value is truncated and then one is added: 300 px at density 2.75 gives 109.09,
        // stored as 110.
        val newHeight = measuredHeight.toInt() + 1
        if (rowHeight.intValue + 1 != newHeight) {
            rowHeight.intValue = newHeight
        }
    }
}
