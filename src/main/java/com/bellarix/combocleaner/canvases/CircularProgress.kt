/*
 * Draws a ring-shaped progress indicator. A grey background circle sits under a coloured arc that
 * grows clockwise from the top. The progress value animates with a spring, so the arc and the
 * default percentage label slide toward each new value. The box reports its measured size into
 * mSize, which sizes the canvas and the label. The optional content lambda replaces the label in
 * the centre.
 */
package com.bellarix.combocleaner.canvases

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

import com.bellarix.combocleaner.getDpComp
import com.bellarix.combocleaner.paddingHorizontal
import com.bellarix.combocleaner.progressBackCircle
import com.bellarix.combocleaner.progressBlue
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.extensions.format
import com.bellarix.combocleaner.screens.primitives.CcText

import kotlin.math.min

@Composable
fun CircularProgress(
    progress: Double = 0.91,
    circleSize: Float = 1000f,
    color: Color = MaterialTheme.colors.progressBlue,
    content: (@Composable () -> Unit)? = null
) {
    // A damping ratio of 1 means the animation never overshoots. Stiffness 50 makes it settle
    // slowly.
    val animatedProgress by animateFloatAsState(
        targetValue = progress.toFloat(),
        animationSpec = spring(dampingRatio = 1f, stiffness = 50f)
    )

    // Progress is treated as a fraction of a full turn. For example, 0.25 gives a 90° sweep and
    // 1.0 gives a full circle.
    val progressValue = 360 * animatedProgress
    // The stroke is 6% of circleSize, capped at 10 before it goes to getDpComp. For example, the
    // default 1000 gives 60, which is capped to 10, while a size of 100 gives 6.
    val strokeWidthDp = getDpComp((circleSize * 0.06).toInt().coerceAtMost(10))

    // Smaller side of the measured box, used as the circle diameter
    var mSize by remember { mutableIntStateOf(1) }
    Box(
        modifier = Modifier
            .size(circleSize.dp)
            .aspectRatio(1f)
            .onGloballyPositioned { p -> mSize = min(p.size.width, p.size.height) }
    ) {
        val backCircleColor = MaterialTheme.colors.progressBackCircle
        Canvas(
            modifier = Modifier
                .size(mSize.dp)
        ) {
            val diameter = mSize * 1f
            // The stroke is centred on the path, so the path is shrunk by one stroke width to keep
            // both stroke edges inside the diameter. For example, with mSize 300 and stroke 10 the
            // diameter is 290, the radius is 145 and the centre is (150,150).
            val arcDiameter = diameter - strokeWidthDp
            drawCircle(
                color = backCircleColor,
                radius = arcDiameter / 2f,
                center = Offset(diameter / 2f, diameter / 2f),
                style = Stroke(
                    width = strokeWidthDp, cap = StrokeCap.Round
                )
            )
            // The arc starts at -90°, which is twelve o'clock. Its bounding box is offset by half
            // a stroke so it lines up exactly over the background circle.
            drawArc(
                color,
                startAngle = -90f,
                sweepAngle = progressValue,
                useCenter = false,
                topLeft = Offset(strokeWidthDp / 2f, strokeWidthDp / 2f),
                size = Size(arcDiameter, arcDiameter),
                style = Stroke(width = strokeWidthDp, cap = StrokeCap.Round)
            )
        }

        Box(
            modifier = Modifier
                .align(Alignment.Center)
        ) {
            // With no content, the label shows the animated value times 100, so 0.91 shows as 91
            // formatted to one decimal place. It is limited to the ring's width and a single line.
            if (content == null) {
                CcText(
                    (animatedProgress * 100).toDouble().format(1) + "%",
                    TextType.PRIMARY_24_400,
                    Modifier
                        .width(mSize.dp)
                        .padding(paddingHorizontal)
                        .align(Alignment.Center),
                    maxLines = 1
                )
            } else
                content()
        }
    }
}
