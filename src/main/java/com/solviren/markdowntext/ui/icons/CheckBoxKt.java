package com.solviren.markdowntext.ui.icons;

import i1.Color;
import i1.SolidColor;

import java.util.ArrayList;

import m1.ImageVector;
import m1.ImageVectorBuilder;
import m1.PathBuilder;
import m1.PathFillType;
import m1.RelativeLineTo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Vector icon built on first use and kept in a static field, so later calls skip the path
 * building.
 */
public final class CheckBoxKt {
    @Nullable
    private static ImageVector _checkBox;

    @NotNull
    public static final ImageVector getCheckBox() {
        // Once built, the cached instance is returned, so every caller shares one ImageVector.
        ImageVector imageVector = _checkBox;
        if (imageVector != null) {
            return imageVector;
        }
        ImageVectorBuilder builder = new ImageVectorBuilder("Rounded.CheckBox");
        int fillType = PathFillType.DefaultFillType;
        SolidColor brush = new SolidColor(Color.DefaultColor);
        PathBuilder pathBuilder = new PathBuilder(0);
        // First contour: the filled box, an 18 by 18 square from (3,3) to (21,21) with corners
        // rounded by 2 units.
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
        // Second contour: the check mark, starting at its lower vertex (10.71, 16.29).
        pathBuilder.moveTo(10.71F, 16.29F);
        pathBuilder.curveToRelative(-0.39F, 0.39F, -1.02F, 0.39F, -1.41F, 0.0F);
        pathBuilder.lineTo(5.71F, 12.7F);
        pathBuilder.curveToRelative(-0.39F, -0.39F, -0.39F, -1.02F, 0.0F, -1.41F);
        pathBuilder.curveToRelative(0.39F, -0.39F, 1.02F, -0.39F, 1.41F, 0.0F);
        pathBuilder.lineTo(10.0F, 14.17F);
        // These RelativeLineTo nodes go straight into the builder's own node list, so they must
        // stay in this order between the curve calls.
        ArrayList nodes = pathBuilder.nodes;
        nodes.add(new RelativeLineTo(6.88F, -6.88F));
        pathBuilder.curveToRelative(0.39F, -0.39F, 1.02F, -0.39F, 1.41F, 0.0F);
        pathBuilder.curveToRelative(0.39F, 0.39F, 0.39F, 1.02F, 0.0F, 1.41F);
        nodes.add(new RelativeLineTo(-7.58F, 7.59F));
        pathBuilder.close();
        ImageVectorBuilder.addPath(builder, nodes, brush);
        return _checkBox = builder.build();
    }
}
