package com.solviren.markdowntext.ui.icons;

import i1.Color;
import i1.SolidColor;

import m1.ImageVector;
import m1.ImageVectorBuilder;
import m1.PathBuilder;
import m1.PathFillType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Outline-only box icon, built on first use and cached in a static field like the filled check
 * box.
 */
public final class CheckboxOutlineBlankKt {
    @Nullable
    private static ImageVector _checkBoxOutlineBlank;

    @NotNull
    public static final ImageVector getCheckBoxOutlineBlank() {
        ImageVector imageVector = _checkBoxOutlineBlank;
        if (imageVector != null) {
            return imageVector;
        }
        ImageVectorBuilder builder = new ImageVectorBuilder("Rounded.CheckBoxOutlineBlank");
        int fillType = PathFillType.DefaultFillType;
        SolidColor brush = new SolidColor(Color.DefaultColor);
        PathBuilder pathBuilder = new PathBuilder(0);
        // Inner contour: a 14 by 14 square from (5,5) to (19,19) with 1-unit corners. It runs
        // opposite to the outer contour, so under a nonzero fill rule it stays empty and only the
        // 2-unit border is filled.
        pathBuilder.moveTo(18.0F, 19.0F);
        pathBuilder.lineTo(6.0F, 19.0F);
        pathBuilder.curveToRelative(-0.55F, 0.0F, -1.0F, -0.45F, -1.0F, -1.0F);
        pathBuilder.lineTo(5.0F, 6.0F);
        pathBuilder.curveToRelative(0.0F, -0.55F, 0.45F, -1.0F, 1.0F, -1.0F);
        pathBuilder.horizontalLineToRelative(12.0F);
        pathBuilder.curveToRelative(0.55F, 0.0F, 1.0F, 0.45F, 1.0F, 1.0F);
        pathBuilder.verticalLineToRelative(12.0F);
        pathBuilder.curveToRelative(0.0F, 0.55F, -0.45F, 1.0F, -1.0F, 1.0F);
        pathBuilder.close();
        // Outer contour: the same 18 by 18 square with 2-unit corners as the filled check box.
        pathBuilder.moveTo(19.0F, 3.0F);
        pathBuilder.lineTo(5.0F, 3.0F);
        pathBuilder.curveToRelative(-1.1F, 0.0F, -2.0F, 0.9F, -2.0F, 2.0F);
        pathBuilder.verticalLineToRelative(14.0F);
        pathBuilder.curveToRelative(0.0F, 1.1F, 0.9F, 2.0F, 2.0F, 2.0F);
        pathBuilder.horizontalLineToRelative(14.0F);
        pathBuilder.curveToRelative(1.1F, 0.0F, 2.0F, -0.9F, 2.0F, -2.0F);
        pathBuilder.lineTo(21.0F, 5.0F);
        pathBuilder.curveToRelative(0.0F, -1.1F, -0.9F, -2.0F, -2.0F, -2.0F);
        pathBuilder.close();
        ImageVectorBuilder.addPath(builder, pathBuilder.nodes, brush);
        return _checkBoxOutlineBlank = builder.build();
    }
}
