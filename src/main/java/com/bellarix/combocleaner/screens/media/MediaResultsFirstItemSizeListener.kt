package com.bellarix.combocleaner.screens.media

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.min

class MediaResultsFirstItemSizeListener(
    private val pSize: MutableState<Float>,
    private val density: Float,
) : (LayoutCoordinates)->Unit{
    // Stores the shorter side of the laid-out item, converted from pixels to dp
    override fun invoke(it: LayoutCoordinates) {
        // Shorter side in pixels divided by density gives dp, e.g. 300x200 px at 2.0 gives 100.
        val newVal = min(it.size.width, it.size.height) / density
        pSize.value = newVal
    }
}
