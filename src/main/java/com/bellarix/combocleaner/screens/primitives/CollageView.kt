/*
 * Shows up to four media thumbnails as an overlapping collage, or an empty-state image when the
 * list is empty. CollageView picks a layout by list size. Each layout measures its own width,
 * divides it by the imported density value into a float used below as a dp count, and keeps it in
 * remembered state. Only after that value is positive does it place CollageItem children, whose
 * sizes and offsets are fractions of that width. CollageItem follows each file's uiState flow, and
 * the shadow modifier at the end paints the blurred rounded backdrop behind each thumbnail.
 */
package com.bellarix.combocleaner.screens.primitives

import android.graphics.BlurMaskFilter

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.density
import com.bellarix.combocleaner.progressBackground
import com.bellarix.combocleaner.textPermissionHelper
import com.bellarix.combocleaner.entities.MediaFile
import com.bellarix.combocleaner.utils.DrawableResolver

@Composable
fun CollageView(
    items: List<MediaFile>
) {
    // The checks run from largest to smallest, so each list falls into exactly one layout. A list
    // of five or more uses Items4 and shows only its first four files.
    when {
        items.size >= 4 -> Items4(items)
        items.size >= 3 -> Items3(items)
        items.size >= 2 -> Items2(items)
        items.size >= 1 -> Items1(items)
        else -> Items0()
    }
}

/**
 * The previews below all use a 300dp-tall white box with default MediaFile instances, one for each
 * branch of CollageView.
 */
@Preview(showBackground = true)
@Composable
fun Collage_prev() {
    Box(
        modifier = Modifier
            .height(300.dp)
            .background(Color.White)
    ) {
        CollageView(
            items = listOf(
                MediaFile(),
                MediaFile(),
                MediaFile(),
                MediaFile())
        )
    }
}

@Preview(showBackground = true)
@Composable
fun Collage_prev0() {
    Box(
        modifier = Modifier
            .height(300.dp)
            .background(Color.White)
    ) {
        CollageView(
            items = emptyList()
        )
    }
}

@Preview(showBackground = true)
@Composable
fun Collage_prev1() {
    Box(
        modifier = Modifier
            .height(300.dp)
            .background(Color.White)
    ) {
        CollageView(
            items = listOf(
                MediaFile())
        )
    }
}

@Preview(showBackground = true)
@Composable
fun Collage_prev2() {
    Box(
        modifier = Modifier
            .height(300.dp)
            .background(Color.White)
    ) {
        CollageView(
            items = listOf(
                MediaFile(),
                MediaFile())
        )
    }
}

@Preview(showBackground = true)
@Composable
fun Collage_prev3() {
    Box(
        modifier = Modifier
            .height(300.dp)
            .background(Color.White)
    ) {
        CollageView(
            items = listOf(
                MediaFile(),
                MediaFile(),
                MediaFile())
        )
    }
}

@Composable
private fun Items0() {
    // The empty-state image is resolved through DrawableResolver and scaled with Fit, so it keeps
    // its aspect ratio inside the full box.
    Image(
        painter = painterResource(id = DrawableResolver.getDrawable(R.drawable.ic_empty)),
        contentDescription = null,
        modifier = Modifier.Companion.fillMaxSize(),
        contentScale = ContentScale.Companion.Fit,
    )
}

@Composable
private fun Items1(
    list: List<MediaFile>
) {
    // Holds the measured width after division by density. Zero means no layout pass has reported
    // yet.
    val items1BoxSize = remember { mutableFloatStateOf(0f) }

    Box(
        modifier = Modifier.Companion
            .fillMaxSize()
            .onGloballyPositioned {
                // Writing only when the value differs avoids a state change, and the recomposition
                // it triggers, on every layout pass with an unchanged width.
                val newSize = it.size.width / density
                if(items1BoxSize.floatValue != newSize)
                    items1BoxSize.floatValue = newSize
            }
    ) {
        // On the first composition nothing is drawn. The first layout pass sets the width, which
        // recomposes this box with real sizes.
        if(items1BoxSize.floatValue > 0f) {
            // The single item takes 97% of the width and is centred. For example, a 1080px width
            // with density 3 gives 360, so the item is 349.2dp square.
            CollageItem(
                file = list[0],
                size = items1BoxSize.floatValue * 0.97f,
                modifier = Modifier.align(Alignment.Companion.Center)
            )
        }
    }
}

@Composable
private fun Items2(
    list: List<MediaFile>
) {
    val items2BoxSize = remember { mutableFloatStateOf(0f) }

    Box(
        modifier = Modifier.Companion
            .fillMaxSize()
            .onGloballyPositioned {
                val newSize = it.size.width / density
                if(items2BoxSize.floatValue != newSize)
                    items2BoxSize.floatValue = newSize
            }
    ) {
        if(items2BoxSize.floatValue > 0f) {
            // In a Box, later children draw on top. Here list[1] is the large back tile at 90%,
            // and list[0] at 60% overlaps it at the bottom start. With a width of 300 the tiles
            // are 270dp and 180dp, each pushed 9dp inward from its corner.
            CollageItem(
                file = list[1],
                size = items2BoxSize.floatValue * 0.9f,
                modifier = Modifier.Companion
                    .align(Alignment.Companion.TopEnd)
                    .offset(
                        x = (-items2BoxSize.floatValue * 0.03).dp,
                        y = (items2BoxSize.floatValue * 0.03).dp))

            CollageItem(
                file = list[0],
                size = items2BoxSize.floatValue * 0.6f,
                modifier = Modifier.Companion
                    .align(Alignment.Companion.BottomStart)
                    .offset(
                        x = (items2BoxSize.floatValue * 0.03f).dp,
                        y = (items2BoxSize.floatValue * -0.03f).dp))
        }
    }
}

@Composable
private fun Items3(list: List<MediaFile>) {
    val items3BoxSize = remember { mutableFloatStateOf(0f) }

    Box(
        modifier = Modifier.Companion
            .fillMaxSize()
            .onGloballyPositioned {
                val newSize = it.size.width / density
                if(items3BoxSize.floatValue != newSize)
                    items3BoxSize.floatValue = newSize
            }
    ) {
        if(items3BoxSize.floatValue > 0f) {
            // list[1] is 70% wide at the top centre, nudged 1% right and 3% down. It is drawn
            // first, so the next two tiles overlap it.
            CollageItem(
                file = list[1],
                size = items3BoxSize.floatValue * 0.7f,
                modifier = Modifier.Companion
                    .align(Alignment.Companion.TopCenter)
                    .offset(
                        x = (items3BoxSize.floatValue * 0.01).dp,
                        y = (items3BoxSize.floatValue * 0.03).dp
                    )
            )

            // list[0] is 60% wide on the centre right, pulled 3% in from the end with no vertical
            // shift.
            CollageItem(
                file = list[0],
                size = items3BoxSize.floatValue * 0.6f,
                modifier = Modifier.Companion
                    .align(Alignment.Companion.CenterEnd)
                    .offset(
                        x = (items3BoxSize.floatValue * -0.03f).dp,
                        y = (items3BoxSize.floatValue * 0.0f).dp
                    )
            )

            // list[2] is 70% wide at the bottom start and is drawn last, so it sits above the
            // other two.
            CollageItem(
                file = list[2],
                size = items3BoxSize.floatValue * 0.7f,
                modifier = Modifier.Companion
                    .align(Alignment.Companion.BottomStart)
                    .offset(
                        x = (items3BoxSize.floatValue * 0.03).dp,
                        y = (items3BoxSize.floatValue * -0.03).dp
                    )
            )
        }
    }
}

@Composable
private fun Items4(list: List<MediaFile>) {
    val items4BoxSize = remember { mutableFloatStateOf(0f) }

    Box(
        modifier = Modifier.Companion
            .fillMaxSize()
            .onGloballyPositioned {
                val newSize = it.size.width / density
                if(items4BoxSize.floatValue != newSize)
                    items4BoxSize.floatValue = newSize
            }
    ) {
        if(items4BoxSize.floatValue > 0f) {
            // With a width of 200, the four tiles are 100, 100, 120 and 140dp. Each later tile
            // overlaps the earlier ones.
            CollageItem(
                file = list[1],
                size = items4BoxSize.floatValue * 0.5f,
                modifier = Modifier.Companion
                    .align(Alignment.Companion.TopEnd)
                    .offset(
                        x = (items4BoxSize.floatValue * -0.09).dp,
                        y = (items4BoxSize.floatValue * 0.06).dp
                    )
            ) // top end
            CollageItem(
                file = list[0],
                size = items4BoxSize.floatValue * 0.5f,
                modifier = Modifier.Companion
                    .align(Alignment.Companion.TopStart)
                    .offset(
                        x = (items4BoxSize.floatValue * 0.03f).dp,
                        y = (items4BoxSize.floatValue * 0.03f).dp
                    )
            ) // top start
            CollageItem(
                file = list[2],
                size = items4BoxSize.floatValue * 0.6f,
                modifier = Modifier.Companion
                    .align(Alignment.Companion.BottomEnd)
                    .offset(
                        x = (items4BoxSize.floatValue * -0.03).dp,
                        y = (items4BoxSize.floatValue * -0.03).dp
                    )
            ) // bottom end
            // list[3] is the largest tile. It is pushed 10% right and 5% up, so it covers part of
            // every other tile.
            CollageItem(
                file = list[3],
                size = items4BoxSize.floatValue * 0.7f,
                modifier = Modifier.Companion
                    .align(Alignment.Companion.BottomStart)
                    .offset(
                        x = (items4BoxSize.floatValue * 0.1f).dp,
                        y = (items4BoxSize.floatValue * -0.05).dp
                    )
            )
        }
    }
}

/**
 * Draws one thumbnail with a highlight shadow and background while the file is not marked deleted.
 * The size is given in dp and converted to pixels for CcThumb.
 */
@Composable
private fun CollageItem(
    file: MediaFile,
    size: Float,
    modifier: Modifier
) {
    // Turns on the highlight once the item has been laid out
    val show = remember { mutableStateOf(false) }
    // Collecting the flow as state makes this item recompose, and disappear, when the file's
    // uiState changes.
    val fileUiState by file.uiState.collectAsState()

    // The thumbnail renders only when deleted is exactly false.
    if(fileUiState.deleted == false) {
        // sizePx converts the dp size with the current density and truncates it to an Int. For
        // example, 180dp at density 3 gives 540px. In the modifier chain, the shadow is drawn over
        // the full sized box, while padding, clip and background apply inside it. This leaves the
        // shadow 0.5dp wider than the rounded background.
        CcThumb(
            file = file,
            sizePx = (LocalDensity.current.run { size.dp.toPx() }).toInt(),
            null,
            modifier = modifier
                .onGloballyPositioned { if(show.value != true) show.value = true }
                .shadow(
                    spread = 0f,
                    borderRadius = 4.dp,
                    blurRadius = 3.dp,
                    color = if (show.value == true) MaterialTheme.colorScheme.textPermissionHelper else Color.Transparent
                )
                .size(size.dp, size.dp)
                .padding(0.5.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(color = if (show.value == true) MaterialTheme.colorScheme.progressBackground else Color.Transparent),
            ContentScale.Companion.Fit
        )
    }
}


/**
 * Draws a filled rounded rectangle behind the content, grown by spread on every side and moved by
 * the offsets. The extra modifier is chained before the drawing. spread is a Float read as dp. For
 * a 100px box with spread 2 at density 3, the rectangle runs from -6 to 106px.
 */
fun Modifier.shadow(
    color: Color = Color.Black,
    borderRadius: Dp = 0.dp,
    blurRadius: Dp = 0.dp,
    offsetY: Dp = 0.dp,
    offsetX: Dp = 0.dp,
    spread: Float = 0f,
    modifier: Modifier = Modifier
) = this.then(
        modifier then drawBehind {

            drawIntoCanvas {
                // A fresh Paint is built on every draw, so a blur filter set on one pass does not
                // carry over to the next.
                val paint = Paint()
                val frameworkPaint = paint.asFrameworkPaint()
                    val spreadPixel = spread.dp.toPx()
                    val leftPixel = (0f - spreadPixel) + offsetX.toPx()
                    val topPixel = (0f - spreadPixel) + offsetY.toPx()
                    val rightPixel = (size.width + spreadPixel) + offsetX.toPx()
                    val bottomPixel = (size.height + spreadPixel) + offsetY.toPx()
                    // The blur mask is attached only for a non-zero radius. At zero the rectangle
                    // keeps hard edges.
                    if (blurRadius != 0.dp) {
                        frameworkPaint.maskFilter =
                            (BlurMaskFilter(blurRadius.toPx(), BlurMaskFilter.Blur.NORMAL))
                    }


                    // The colour's alpha is kept, so a transparent colour paints nothing visible,
                    // as CollageItem uses before its first layout.
                    frameworkPaint.color = color.toArgb()
                    // The same radius is used on both axes, giving circular corners.
                    it.drawRoundRect(
                        left = leftPixel,
                        top = topPixel,
                        right = rightPixel,
                        bottom = bottomPixel,
                        radiusX = borderRadius.toPx(),
                        radiusY = borderRadius.toPx(),
                        paint
                    )
            }

    }
)
