/*
 * Draws a filled or empty checkbox icon from checked, uses alt as its accessibility description,
 * and adds 4 dp of end padding before the content that follows.
 */
package com.solviren.markdowntext.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solviren.markdowntext.ui.icons.CheckBox
import com.solviren.markdowntext.ui.icons.CheckBoxOutlineBlank

@Composable
internal fun CheckBoxIcon(checked: Boolean, alt: String) {
    Icon(
        imageVector = if (checked) CheckBox else CheckBoxOutlineBlank,
        contentDescription = alt,
        modifier = Modifier.padding(end = 4.dp)
    )
}
