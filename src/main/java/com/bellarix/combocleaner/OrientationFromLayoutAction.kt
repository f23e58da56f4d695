package com.bellarix.combocleaner

import android.content.pm.ActivityInfo

import com.bellarix.combocleaner.utils.DeviceTypeFinder

import k5.b_2
import k5.c_2
import k5.d_2
import k5.l_2

/**
 * Picks a screen orientation from the current layout features and the device type.
 */
class OrientationFromLayoutAction(
    private val layoutInfo: l_2,
    private val activity: MainActivity
) : () -> Unit {
    /**
     * The checks run in order, so the first posture that matches wins. If none match, the choice
     * falls back on the device type.
     */
    override fun invoke() {
        val feature = layoutInfo.a
            .filterIsInstance<c_2>()
            .let { features ->
                y6.l_2.K(features)
            }
        when {
            activity.isTableTopPosture(feature) ->
                activity.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            activity.isBookPosture(feature) ->
                activity.setOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            activity.isSeparating(feature) -> {
                // A separating feature locks landscape only when a() equals b_2.e. Any other value
                // leaves the orientation unspecified.
                if ((feature as d_2).a() == b_2.e) {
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
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                })
        }
    }

}
