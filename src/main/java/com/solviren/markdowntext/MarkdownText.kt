/*
 * Shows markdown in Compose by hosting a platform TextView that Markwon renders into. The Markwon
 * instance survives recomposition for the same context. Each update run copies size, colour,
 * alignment, line limit and ellipsis from the parameters to the view, then sets the text again.
 */
package com.solviren.markdowntext

import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.viewinterop.AndroidView
import io.noties.markwon.Markwon

/**
 * Renders markdown through Markwon into a TextView, with the colour, alignment, size and line
 * limit taken from the Compose text parameters.
 */
@Composable
fun MarkdownText(
    markdown: String,
    modifier: Modifier = Modifier,
    style: TextStyle = TextStyle.Default,
    overflow: TextOverflow = TextOverflow.Clip,
    fontSize: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
) {
    val context = LocalContext.current
    val markwon = remember(context) { Markwon.create(context) }
    // factory builds the TextView once, and update reruns when a value it reads changes. An
    // explicit fontSize wins over style.fontSize; when both are unspecified, the view keeps its
    // current size.
    AndroidView(
        modifier = modifier,
        factory = { TextView(it) },
        update = { textView ->
            val size = if (fontSize != TextUnit.Unspecified) fontSize else style.fontSize
            if (size != TextUnit.Unspecified) textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.value)
            if (style.color != Color.Unspecified) textView.setTextColor(style.color.toArgb())
            textView.gravity = when (style.textAlign) {
                // Any other alignment, such as Start, Left or Justify, falls to START.
                TextAlign.Center -> Gravity.CENTER_HORIZONTAL
                TextAlign.End, TextAlign.Right -> Gravity.END
                else -> Gravity.START
            }
            textView.maxLines = maxLines
            textView.ellipsize = if (overflow == TextOverflow.Ellipsis) TextUtils.TruncateAt.END else null
            markwon.setMarkdown(textView, markdown)
        }
    )
}
