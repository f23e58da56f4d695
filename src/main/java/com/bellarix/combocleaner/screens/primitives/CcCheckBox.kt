/*
 * Wraps the Material checkbox with the minimum touch-target enforcement switched off, so the box
 * takes no automatic padding, and gives it a fixed 48dp height instead unless noHeightSet is true.
 */
package com.bellarix.combocleaner.screens.primitives

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.height
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxColors
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A null onCheckedChange leaves the checkbox without a click handler, so it only displays state;
 * every other argument goes to Checkbox unchanged.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun CcCheckBox(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    colors: CheckboxColors = CheckboxDefaults.colors(),
    noHeightSet: Boolean = false
) {

    // Drop the minimum touch target padding around the checkbox
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        // The 48dp height is appended after the caller's modifier, so any height already in that
        // chain comes first and takes precedence.
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = if (noHeightSet) modifier else modifier.height(48.dp),
            enabled = enabled,
            interactionSource = interactionSource,
            colors = colors
        )
    }
}
