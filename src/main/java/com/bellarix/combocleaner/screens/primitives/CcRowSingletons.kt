/*
 * Defines one composable lambda that draws two gray rows, one after the other. Each row pairs a
 * back-arrow image with one line of sample text. The two rows differ only in icon height, 21 dp in
 * the first and 16 dp in the second, so the same text can be compared beside two arrow sizes. The
 * padding values come from shared constants, so editing them changes other screens too.
 */
package com.bellarix.combocleaner.screens.primitives

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.paddingEnd
import com.bellarix.combocleaner.paddingHorizontal
import com.bellarix.combocleaner.paddingNoAll
import com.bellarix.combocleaner.utils.DrawableResolver

/**
 * Holds the composable lambdas of the CcRow composables.
 */
internal object CcRowSingletons {
    /**
     * Two rows, each with a back arrow icon and a single-line sample text.
     */
    internal val lambda1: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(paddingNoAll).background(Color.Gray, RectangleShape),
        ) {
            // Height comes before padding in the chain, so the padding is laid out inside the
            // fixed 21 dp height rather than adding to it. Both children are centered vertically,
            // which lines up the arrow and the text.
            Image(
                painter = painterResource(DrawableResolver.getDrawable(R.drawable.ic_arow_back)),
                contentDescription = null,
                modifier = Modifier.height(21.dp).align(Alignment.CenterVertically).padding(paddingHorizontal),
            )
            // With maxLines 1 and Ellipsis, text wider than the space left after the icon is cut
            // off with an ellipsis instead of wrapping, so the row stays one line tall.
            CcText(
                text = "Some long long text",
                type = TextType.PRIMARY_20_400,
                modifier = Modifier.align(Alignment.CenterVertically).padding(paddingEnd),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(
            modifier = Modifier.padding(paddingNoAll).background(Color.Gray, RectangleShape),
        ) {
            // Same icon as above, with the height set to 16 dp.
            Image(
                painter = painterResource(DrawableResolver.getDrawable(R.drawable.ic_arow_back)),
                contentDescription = null,
                modifier = Modifier.height(16.dp).align(Alignment.CenterVertically).padding(paddingHorizontal),
            )
            // Same text and styling as the first row, so only the icon size changes between the
            // rows.
            CcText(
                text = "Some long long text",
                type = TextType.PRIMARY_20_400,
                modifier = Modifier.align(Alignment.CenterVertically).padding(paddingEnd),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
