/*
 * Draws a loading spinner as three concentric arcs that shrink in size and alternate direction,
 * each drawn by a private composable. Each arc runs two infinite animations, both started after a
 * 100 ms delay. One swings the sweep between +350 and -350 degrees, and the other turns the canvas
 * through a full circle. Stroke width and arc size are worked out in pixels from the density, so
 * that each arc fits its dp-sized canvas.
 */
package com.bellarix.combocleaner.screens.primitives

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.bellarix.combocleaner.spinnerColor1
import com.bellarix.combocleaner.spinnerColor2
import com.bellarix.combocleaner.spinnerColor3
import kotlinx.coroutines.delay

@Composable
fun LoadingAnimView(size:Float,modifier: Modifier) {
    // Unbounded wrapContentSize lets the spinner keep its requested size even when the parent is
    // smaller, as in the preview, where 300 is drawn inside a 200 dp box.
    Box(modifier = modifier.size(size.dp).wrapContentSize(unbounded = true)) {
        SpinningCircleView(Modifier.align(Alignment.Center), size, 160, MaterialTheme.colors.spinnerColor1, true)
        // With size 300, the inner rings are 243.75 and 187.5 dp. Their lower speed values give
        // shorter, faster cycles.
        SpinningCircleView(Modifier.align(Alignment.Center), size * .8125f, 130, MaterialTheme.colors.spinnerColor2, false)
        SpinningCircleView(Modifier.align(Alignment.Center), size * .625f, 100, MaterialTheme.colors.spinnerColor3, true)
    }
}
@Composable
fun PreviewLoadingAnimView() {
    Box(modifier = Modifier.size(200.dp)) {
        LoadingAnimView(300.0f,Modifier)
    }
}
@Composable
private fun SpinningCircleView(modifier: Modifier, size: Float, animationSpeed: Int, color: Color, clockWise: Boolean) {
    // The starting sign sets the direction. The sweep then animates toward the opposite sign,
    // passing through zero.
    val sweepAnim = remember { Animatable(if (clockWise) 350.0f else -350.0f) }
    val rotation = remember { Animatable(0.0f) }
    val animationDurationDivider = 0.2f

    // The sweep swings back and forth between the two directions
    LaunchedEffect(sweepAnim) {
        delay(100.0f.toLong())
        // The duration is animationSpeed * 5 / 0.2, which is animationSpeed * 25: a speed of 160
        // gives 4000 ms per swing, and Reverse makes it swing back.
        sweepAnim.animateTo(
            targetValue = (if (clockWise) -350.0f else 350.0f),
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = (animationSpeed * 5 / animationDurationDivider).toInt(),
                    easing = LinearEasing
                ),
                repeatMode = RepeatMode.Reverse
            )
        )
    }

    // The whole arc keeps turning a full circle
    LaunchedEffect(rotation) {
        delay(100.0f.toLong())
        // The duration is animationSpeed / 0.2: a speed of 160 gives 800 ms per turn, and Restart
        // jumps from 360 back to 0.
        rotation.animateTo(
            targetValue = (if (clockWise) 360.0f else -360.0f),
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = (1 * animationSpeed / animationDurationDivider).toInt(),
                    easing = LinearEasing
                ),
                repeatMode = RepeatMode.Restart
            )
        )
    }
    val DP: Float = LocalDensity.current.density
    val strokeW = (DP * size) / 20.0f
    // The stroke is subtracted so the stroke stays inside the canvas. At density 2 and size 100,
    // the canvas is 200 px, the stroke is 10 px, and a 190 px arc offset by 5 px reaches from 0 to
    // 200.
    val mSize = ((DP * size) - strokeW)

    Canvas(
        modifier = if (rotation.value != 0.0f) {
            modifier.size(size.dp).rotate(rotation.value)
        } else {
            modifier.size(size.dp)
        },

    ) {
        // A negative sweep draws counterclockwise from angle zero.
        val sweepAngle = sweepAnim.value
        drawArc(
            color = color,
            startAngle = 0.0f,
            sweepAngle = sweepAngle,
            useCenter = false,
            topLeft = Offset(strokeW / 2.0f, strokeW / 2.0f),
            size = Size(mSize, mSize),
            style = Stroke(width = strokeW, cap = StrokeCap.Round)
        )


    }


}
