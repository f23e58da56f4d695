package com.bellarix.combocleaner.screens.primitives

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.c_2
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.painterResource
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
            modifier = Modifier.padding(paddingNoAll).background(i1.r_2.c, RectangleShape),
        ) {
            // Decorative icon: a null contentDescription keeps it out of accessibility services.
            // Its size argument is 21f here against 16f in the second row, the only difference
            // between the two rows.
            Image(
                painter = painterResource(DrawableResolver.getDrawable(R.drawable.ic_arow_back)),
                contentDescription = null,
                modifier = c_2.d(Modifier, 21f).align(c1.a_2.x).padding(paddingHorizontal),
            )
            // Limited to one line with an ellipsis. It takes the same align argument as the icon,
            // so both sit alike in the row.
            CcText(
                text = "Some long long text",
                textType = TextType.PRIMARY_20_400,
                modifier = Modifier.align(c1.a_2.x).padding(paddingEnd),
                maxLines = 1,
                ellipsis = true,
            )
        }
        Row(
            modifier = Modifier.padding(paddingNoAll).background(i1.r_2.c, RectangleShape),
        ) {
            // Same as the first row except for the size argument, 16f.
            Image(
                painter = painterResource(DrawableResolver.getDrawable(R.drawable.ic_arow_back)),
                contentDescription = null,
                modifier = c_2.d(Modifier, 16f).align(c1.a_2.x).padding(paddingHorizontal),
            )
            CcText(
                text = "Some long long text",
                textType = TextType.PRIMARY_20_400,
                modifier = Modifier.align(c1.a_2.x).padding(paddingEnd),
                maxLines = 1,
                ellipsis = true,
            )
        }
    }
}
