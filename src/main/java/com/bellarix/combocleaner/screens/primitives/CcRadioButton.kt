/*
 * Wraps the Material radio button so it gets no enforced minimum touch area and a fixed 48dp
 * height, and by default uses the theme's secondary colour when selected. State, click handling
 * and the interaction source pass straight through, and nothing is stored here.
 */
package com.bellarix.combocleaner.screens.primitives

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.height
import androidx.compose.material.ContentAlpha
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonColors
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Default colours are read from the current MaterialTheme on each call. Unselected is onSurface at
 * 60% alpha, and disabled uses the standard disabled alpha.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun CcRadioButton(
    selected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    colors: RadioButtonColors = RadioButtonDefaults.colors(
        selectedColor = MaterialTheme.colors.secondary,
        unselectedColor = MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
        disabledColor = MaterialTheme.colors.onSurface.copy(alpha = ContentAlpha.disabled)
    )
) {
    // Turn off the enforced minimum touch target size around the radio button
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        // With the enforcement off, the explicit 48dp height keeps the vertical slot, and the
        // width is left to the radio button itself.
        RadioButton(
            selected = selected,
            onClick = onClick,
            modifier = modifier.height(48.dp),
            enabled = enabled,
            interactionSource = interactionSource,
            colors = colors
        )
    }
}
