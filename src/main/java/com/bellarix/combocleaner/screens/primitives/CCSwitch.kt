/*
 * Draws a Material switch in the app's own colours, with the thumb and track taking one colour
 * when on and another when off. The minimum touch-target size is turned off only inside this
 * wrapper, so the switch keeps its drawn size within tight rows.
 */
package com.bellarix.combocleaner.screens.primitives

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import com.bellarix.combocleaner.switchSelected
import com.bellarix.combocleaner.switchUnselected

/**
 * Like CcCheckBox: no minimum touch-target padding, and a null onCheckedChange makes the switch
 * display-only (the row around it handles the tap).
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun CCSwitch(isOn: Boolean, onCheckedChange: ((Boolean) -> Unit)?, modifier: Modifier = Modifier) {
    // The override applies only to content inside this provider, so other components on the screen
    // still get the minimum touch-target size.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        // The thumb and track share one colour in each state; Material still applies its default
        // alpha to the track, so the track looks lighter than the thumb.
        Switch(
            checked = isOn,
            onCheckedChange = onCheckedChange,
            modifier = modifier,
            colors = SwitchDefaults.colors(
                checkedThumbColor = MaterialTheme.colors.switchSelected,
                checkedTrackColor = MaterialTheme.colors.switchSelected,
                uncheckedThumbColor = MaterialTheme.colors.switchUnselected,
                uncheckedTrackColor = MaterialTheme.colors.switchUnselected
            )
        )
    }
}
