/*
 * Measures a composable's natural width by subcomposing it with unbounded constraints, then
 * reports that width in Dp to a callback on every measure pass.
 */
package com.bellarix.combocleaner.screens.primitives

import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

@Composable
fun MeasureUnconstrainedViewWidth(
    viewToMeasure: @Composable () -> Unit,
    callBack: (Dp) -> Unit
) = SubcomposeLayout { constraints ->
    val placeable = subcompose("viewToMeasure", viewToMeasure).first()
        .measure(Constraints())
    val width = placeable.width.toDp()
    callBack(width)
    // The layout takes zero size and places nothing, so the measured view is never drawn.
    layout(0, 0) {

    }
}
