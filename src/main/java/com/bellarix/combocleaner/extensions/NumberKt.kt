package com.bellarix.combocleaner.extensions

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

// e.g. 12.345.format(1) gives "12.3"
fun Double.format(digits: Int): String = "%.${digits}f".format(this)

/**
 * A size in dp as a font size, so the text keeps its size whatever the font scale.
 */
@Composable
fun Float.toDP(): TextUnit = with(LocalDensity.current) { this@toDP.dp.toSp() }
