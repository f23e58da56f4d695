/*
 * Shows two square, rounded, elevated cards side by side, each with a large value, a smaller unit
 * beside it and a label below. RoundBoxesRow places its six strings, three per card, into a
 * two-column lazy grid, tinting the first card with the theme's purple and the second with cian.
 * It measures the grid's own width and turns whatever two 150dp boxes leave free into the gap
 * between them, never narrower than 20dp. The spacing lives in remembered state, so the measured
 * value takes effect on the next recomposition.
 */
package com.bellarix.combocleaner.screens.base

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.bellarix.combocleaner.cian
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.enums.getFontSize
import com.bellarix.combocleaner.fontScale
import com.bellarix.combocleaner.purple
import com.bellarix.combocleaner.screens.primitives.CcText

/**
 * Renders the row in three host sizes so the spacing rule can be compared: a 300dp-wide host falls
 * back to the 20dp minimum gap.
 */
@Preview(showBackground = true)
@Composable
fun Preview() {
    Column(
        modifier = Modifier
    ) {
        Row(
            modifier = Modifier
                .height(70.dp)
                .width(300.dp)
                .background(Color.Black)
        ) {
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                RoundBoxesRow(
                    "114",
                    "GB",
                    "Total Memory Memory",
                    "13.5",
                    "BG",
                    "Used Memory"
                )
            }
        }
        Spacer(modifier = Modifier.height(20.dp))

        // At 350dp wide the free width is 350 - 2 × 150 = 50dp, which becomes the gap.
        Row(
            modifier = Modifier
                .height(200.dp)
                .width(350.dp)
                .background(Color.Black)
        ) {
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                RoundBoxesRow(
                    "114",
                    "GB",
                    "Total Memory Memory",
                    "13.5",
                    "BG",
                    "Used Memory"
                )
            }
        }
        Spacer(modifier = Modifier.height(20.dp))

        // At 330dp wide the gap works out to 30dp.
        Row(
            modifier = Modifier
                .height(200.dp)
                .width(330.dp)
                .background(Color.Black)
        ) {
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                RoundBoxesRow(
                    "114",
                    "GB",
                    "Total Memory Memory",
                    "13.5",
                    "BG",
                    "Used Memory"
                )
            }
        }
    }
}

/**
 * Lays out one card: the value and unit share the top three fifths by weight, and the label takes
 * the bottom two fifths.
 */
@Composable
private fun RoundBox(text1: String, text1_1: String, text2: String, color: Color) {
    // mergeDescendants makes the card and its texts a single accessibility node, and
    // aspectRatio(1f) keeps it square at whatever width its grid cell gives.
    Card(
        modifier = Modifier
            .semantics(mergeDescendants = true) {
            }
            .aspectRatio(1f),
        shape = RoundedCornerShape(20.dp),
        backgroundColor = color,
        elevation = 4.dp
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier
                    .weight(3f)
            ) {
                CcText(
                    text1,
                    TextType.WHITE_42_600,
                    modifier = Modifier
                        .align(Alignment.CenterVertically),
                    textSize = TextType.WHITE_42_600.getFontSize() / fontScale
                )
                // The unit is nudged 5dp upward from its vertically centred position beside the
                // value.
                CcText(
                    text1_1,
                    TextType.WHITE_24_600,
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .offset(y = (-5).dp),
                    textSize = TextType.WHITE_24_600.getFontSize() / fontScale
                )

            }
            CcText(
                text2,
                TextType.WHITE_16_400,
                modifier = Modifier
                    .weight(2f)
                    .align(Alignment.CenterHorizontally),
                textSize = TextType.WHITE_16_400.getFontSize() / fontScale
            )
        }
    }
}

/**
 * text1_* fill the purple card and text2_* the cian card, in the order value, unit, label.
 */
@Composable
fun RoundBoxesRow(
    text1_1: String,
    text1_1_1: String,
    text1_2: String,
    text2_1: String,
    text2_1_1: String,
    text2_2: String
) {
    val minSpacingDp = 20.dp
    val minBoxSizeDp = 150.dp

    // Pixels per dp, used to convert the measured pixel width back to dp.
    val density = with(LocalDensity.current) { 1.dp.toPx() }

    // The grid's height is read from this state, which starts at 150dp and is not reassigned in
    // the code shown.
    val boxSize = remember { mutableStateOf(minBoxSizeDp) }
    val spacing = remember { mutableStateOf(minSpacingDp) }

    val modifier = Modifier
        .height(boxSize.value)
        .onSizeChanged { size ->
            // Whatever width the two square boxes leave free becomes the gap between them
            val parentWidthDp = size.width / density
            // Example: at 2.75 pixels per dp, an 825px width is 300dp, and 300 - 300 leaves 0dp
            // free.
            val availableWidth = parentWidthDp.dp - boxSize.value * 2
            // Writing state here runs after layout, so the first frame uses the 20dp default, and
            // a changed gap triggers recomposition.
            spacing.value = if (availableWidth < minSpacingDp) minSpacingDp else availableWidth
        }

    // With two fixed columns each cell is (width - gap) / 2, so at any width of 320dp or more the
    // computed gap leaves exactly 150dp per card; narrower grids keep the 20dp gap and shrink the
    // cards.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = modifier,
        verticalArrangement = Arrangement.Bottom,
        horizontalArrangement = Arrangement.spacedBy(spacing.value, Alignment.CenterHorizontally)
    ) {
        item {
            RoundBox(
                text1_1,
                text1_1_1,
                text1_2,
                MaterialTheme.colorScheme.purple
            )
        }
        item {
            RoundBox(
                text2_1,
                text2_1_1,
                text2_2,
                MaterialTheme.colorScheme.cian
            )
        }
    }
}
