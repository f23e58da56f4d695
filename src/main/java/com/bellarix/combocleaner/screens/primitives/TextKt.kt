/*
 * Renders text in the style and font size of a TextType, and can shrink the font step by step when
 * layout reports more lines than allowed or, if asked, a height overflow. Each text composable
 * keeps its current size in remembered state, seeded from the type's default size. A non-null
 * textSize overwrites that state on every recomposition. The layout callback multiplies the size
 * by 0.95 and reports it through textSizeChanged. The new size causes another layout, so shrinking
 * repeats until the text fits. The markdown variant only applies the size and never shrinks.
 */
package com.bellarix.combocleaner.screens.primitives

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.solviren.markdowntext.MarkdownText
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.enums.getFontSize
import com.bellarix.combocleaner.enums.getStyle
import com.bellarix.combocleaner.paddingEnd
import com.bellarix.combocleaner.utils.Run

/**
 * Common point for controlling font sizes and style.
 * Text types represent combination of text style, size and weight that are used across application.
 */
@Composable
fun CcText(
    text: String,
    type: TextType,
    modifier: Modifier = Modifier,
    align: TextAlign = TextAlign.Center,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Visible,
    textSize: TextUnit? = null,
    textSizeChanged: ((TextUnit) -> Unit)? = null,
    checkHeightOverflow: Boolean = false, // checks if text is overflowing allowed views height
) {
    val defaultFontSize = type.getFontSize()
    // The seed is read once, so a later change of type does not reset a size that has already
    // shrunk.
    var textSizeValue = remember { mutableStateOf(defaultFontSize) }
    // Runs on every recomposition, so a caller who passes textSize keeps a shrunken size only by
    // passing back the value it got from textSizeChanged.
    textSize?.let { textSizeValue.value = it }

    val textStyle = type.getStyle(align)
    val fontSize = textSizeValue.value

    Text(
        text = text,
        modifier = modifier,
        style = textStyle,
        overflow = overflow,
        fontSize = fontSize,
        maxLines = maxLines,
        onTextLayout = remember(maxLines, textSizeValue, textSizeChanged, checkHeightOverflow) {
            {
                // In this overload the fit check goes through Run.launch, while the
                // AnnotatedString overload runs it directly in the layout callback.
                Run.launch {
                    // The line-count branch wins: a height overflow shrinks the text only when the
                    // line count is within limits and checkHeightOverflow is true.
                    if (it.lineCount > maxLines) {
                        textSizeValue.value = textSizeValue.value * TEXT_SCALE_REDUCTION_INTERVAL
                        textSizeChanged?.invoke(textSizeValue.value)
                    } else if (it.didOverflowHeight && checkHeightOverflow) {
                        textSizeValue.value = textSizeValue.value * TEXT_SCALE_REDUCTION_INTERVAL
                        textSizeChanged?.invoke(textSizeValue.value)
                    }
                }
            }
        }
    )
}

/**
 * Same sizing and shrinking as the String overload, but for AnnotatedString, with the fit check
 * made synchronously in onTextLayout.
 */
@Composable
fun CcText(
    text: AnnotatedString,
    type: TextType,
    modifier: Modifier = Modifier,
    align: TextAlign = TextAlign.Center,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Visible,
    textSize: TextUnit? = null,
    textSizeChanged: ((TextUnit) -> Unit)? = null,
    checkHeightOverflow: Boolean = false, // checks if text is overflowing allowed views height
) {
    val defaultFontSize = type.getFontSize()
    var textSizeValue = remember { mutableStateOf(defaultFontSize) }
    textSize?.let { textSizeValue.value = it }

    val textStyle = type.getStyle(align)
    val fontSize = textSizeValue.value

    Text(
        text = text,
        modifier = modifier,
        style = textStyle,
        overflow = overflow,
        fontSize = fontSize,
        maxLines = maxLines,
        onTextLayout = remember(maxLines, textSizeValue, textSizeChanged, checkHeightOverflow) {
            {
                if (it.lineCount > maxLines) {
                    textSizeValue.value = textSizeValue.value * TEXT_SCALE_REDUCTION_INTERVAL
                    textSizeChanged?.invoke(textSizeValue.value)
                } else if (it.didOverflowHeight && checkHeightOverflow) {
                    textSizeValue.value = textSizeValue.value * TEXT_SCALE_REDUCTION_INTERVAL
                    textSizeChanged?.invoke(textSizeValue.value)
                }
            }
        }
    )
}

/**
 * Markdown text with the same style lookup and size state, but with no layout callback, so
 * overflow never shrinks the font.
 */
@Composable
fun CcMarkdown(
    text: String,
    type: TextType,
    modifier: Modifier = Modifier,
    align: TextAlign = TextAlign.Center,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Visible,
    textSize: TextUnit? = null,
) {
    val defaultFontSize = type.getFontSize()
    var textSizeValue = remember { mutableStateOf(defaultFontSize) }
    textSize?.let { textSizeValue.value = it }

    val textStyle = type.getStyle(align)

    MarkdownText(
        markdown = text,
        modifier = modifier,
        style = textStyle,
        overflow = overflow,
        fontSize = textSizeValue.value,
        maxLines = maxLines
    )
}

@Preview
@Composable
fun CcTextPreview() {
    // Preview of bold markdown squeezed into a 48dp box and limited to one line.
    CcMarkdown(
        text =
            """
                Start **Over**
            """.trimIndent(),
        type = TextType.LINK_13_400,
        modifier = Modifier.size(48.dp).padding(paddingEnd),
        maxLines = 1,
    )
}

/**
 * Each shrink step keeps 95% of the size: for example, 20sp becomes 19sp, then 18.05sp, then about
 * 17.15sp.
 */
private const val TEXT_SCALE_REDUCTION_INTERVAL = 0.95f
