/*
 * Lays out composable children in one full-width row. The first child sits at the left, and later
 * children follow it or are pinned to the right edge. A child that does not fit drops below the
 * first one. The custom Layout measures every child with the row's constraints, then, while
 * placing them, picks single-line or wrapped mode from the summed widths. In wrapped mode it
 * writes the summed child heights into the row1Height state. That state sizes the outer Row, so
 * the new height applies on a later pass.
 */
package com.bellarix.combocleaner.screens.primitives

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellarix.combocleaner.orange

@Composable
fun CcRow(
    content: @Composable () -> Unit,
    secondItemAtEnd: Boolean
) {
    // Pixels per dp, used to convert row1Height between dp and pixel offsets; at density 2.0 this
    // is 2.0.
    val density = with(LocalDensity.current) { 1.dp.toPx() }
    // Row height in dp, starting at 48. It is only reassigned when the children wrap.
    var row1Height by remember { mutableFloatStateOf(48f) }
    var count by remember { mutableIntStateOf(0) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(row1Height.dp)
    ) {
        Layout(
            content = content
        ) { measurables, constraints ->

            val placeables = measurables.map { measurable ->
                measurable.measure(constraints)
            }

            // Records the child count from the latest measure, writing only when it differs so an
            // equal count makes no state write.
            if (count != placeables.size) {
                count = placeables.size
            }

            // Track the y co-ord we have placed children up to
            var yPosition = 0
            var counter = 0

            // Set the size of the layout as big as it can
            layout(constraints.maxWidth, constraints.maxHeight) {
                val placeableTotalWidth = placeables.sumOf {
                    it.width
                }

                val placeableTotalHeight = placeables.sumOf {
                    it.height
                }

                var singleLine = true
                if(placeableTotalWidth > constraints.maxWidth) {
                    singleLine = false
                    // For example, two children 60px tall at density 2.0 give 120 / 2.0 = 60dp, so
                    // the row grows to hold both lines.
                    row1Height = (placeableTotalHeight / density).dp.value
                }

                var xPosition = 0
                var offset = 0

                // Place children in the parent layout
                placeables.forEach { placeable ->
                    val yModifier = if(singleLine) ((row1Height * density).toInt())/2 - placeable.height/2 else 0
                    when(counter) {
                        0 -> {
                            // The first child's height becomes the y at which wrapped children
                            // start.
                            offset = placeable.height
                            placeable.placeRelative(x = xPosition, y = yModifier)
                            xPosition += placeable.width
                        }
                        else -> {
                            // A child that does not fit after the previous one moves to the second
                            // line, aligned to the right edge.
                            if((xPosition + placeable.width) > constraints.maxWidth) {
                                yPosition = offset
                                xPosition = constraints.maxWidth - placeable.width
                            }

                            // Pins every child after the first to the right edge, overriding the x
                            // computed above.
                            if(secondItemAtEnd) {
                                xPosition = constraints.maxWidth - placeable.width
                            }

                            // yPosition is still 0 only while nothing has wrapped, so the second
                            // child is centred like the first. Later children reuse that y.
                            if(yPosition == 0 && singleLine) {
                                yPosition = ((row1Height * density).toInt())/2 - placeable.height/2
                            }

                            placeable.placeRelative(x = xPosition, y = yPosition)
                            xPosition += placeable.width
                        }
                    }
                    counter++
                }
            }
        }
    }
}

/**
 * Shows a label and an amount in a 400 by 60 dp white box, with the amount pinned to the right
 * edge.
 */
@Preview(showBackground = true)
@Composable
fun CcRowPreview() {
    Box(
        modifier = Modifier
            .size(400.dp, 60.dp)
            .background(Color.White, RectangleShape),
        contentAlignment = Alignment.Center
    ) {
        CcRow(
            content = {
                Text(
                    modifier = Modifier
                        .wrapContentHeight(),
                    text = "Budget",
                    color = MaterialTheme.colors.orange,
                    fontSize = 24.sp
                )

                Text(
                    text = "0 $",
                    fontSize = 24.sp
                )
            },
            secondItemAtEnd = true
        )
    }
}
