/*
 * Sets the main activity's screen orientation from the current window layout. It takes the first
 * folding feature, if there is one, and tests the activity's postures in a fixed order. Tabletop
 * locks landscape, book leaves orientation unspecified, and a separating feature depends on the
 * hinge direction. Anything else falls back to landscape on tablets and portrait on other devices.
 */
package com.bellarix.combocleaner

import android.content.pm.ActivityInfo

import com.bellarix.combocleaner.utils.DeviceTypeFinder

import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowLayoutInfo

class OrientationFromLayoutAction(
    private val layoutInfo: WindowLayoutInfo,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        // Only the first FoldingFeature counts. With none, feature is null and goes to the posture
        // checks as null.
        val feature = layoutInfo.displayFeatures
            .filterIsInstance<FoldingFeature>()
            .let { features ->
                features.firstOrNull()
            }
        when {
            // Order matters: if a feature satisfies several checks, the first matching branch
            // decides the orientation.
            activity.isTableTopPosture(feature) ->
                activity.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            activity.isBookPosture(feature) ->
                activity.setOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            activity.isSeparating(feature) -> {
                // A separating feature locks landscape only when the hinge is horizontal. Any other
                // orientation leaves it unspecified.
                if (feature?.orientation == FoldingFeature.Orientation.HORIZONTAL) {
                    activity
                        .setOrientation(
                            ActivityInfo
                                .SCREEN_ORIENTATION_LANDSCAPE
                        )
                } else {
                    activity
                        .setOrientation(
                            ActivityInfo
                                .SCREEN_ORIENTATION_UNSPECIFIED
                        )
                }
            }
            else ->
                activity.setOrientation(if (DeviceTypeFinder.isTablet(activity)) {
                    // Reached when none of the three checks matched. For example, a device that
                    // DeviceTypeFinder reports as a tablet is locked to landscape, and any other
                    // device to portrait.
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                })
        }
    }

}
