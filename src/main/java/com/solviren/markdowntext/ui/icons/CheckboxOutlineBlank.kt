package com.solviren.markdowntext.ui.icons

import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.ui.graphics.vector.ImageVector

private var _checkBoxOutlineBlank: ImageVector? = null

val CheckBoxOutlineBlank: ImageVector
    get() {
        _checkBoxOutlineBlank?.let { return it }
        _checkBoxOutlineBlank = materialIcon(name = "Rounded.CheckBoxOutlineBlank") {
            materialPath {
                // Inner contour: a 14 by 14 square from (5,5) to (19,19) with 1-unit corners. It
                // runs opposite to the outer contour, so under a nonzero fill rule it stays empty
                // and only the 2-unit border is filled.
                moveTo(18.0f, 19.0f)
                lineTo(6.0f, 19.0f)
                curveToRelative(-0.55f, 0.0f, -1.0f, -0.45f, -1.0f, -1.0f)
                lineTo(5.0f, 6.0f)
                curveToRelative(0.0f, -0.55f, 0.45f, -1.0f, 1.0f, -1.0f)
                horizontalLineToRelative(12.0f)
                curveToRelative(0.55f, 0.0f, 1.0f, 0.45f, 1.0f, 1.0f)
                verticalLineToRelative(12.0f)
                curveToRelative(0.0f, 0.55f, -0.45f, 1.0f, -1.0f, 1.0f)
                close()
                // Outer contour: the same 18 by 18 square with 2-unit corners as the filled box.
                moveTo(19.0f, 3.0f)
                lineTo(5.0f, 3.0f)
                curveToRelative(-1.1f, 0.0f, -2.0f, 0.9f, -2.0f, 2.0f)
                verticalLineToRelative(14.0f)
                curveToRelative(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
                horizontalLineToRelative(14.0f)
                curveToRelative(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                lineTo(21.0f, 5.0f)
                curveToRelative(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
                close()
            }
        }
        return _checkBoxOutlineBlank!!
    }
