/*
 * Returns the system navigation bar dimension in pixels, picking the framework dimen name from
 * both the configuration orientation and the app's own CcOrientation state. Returns 0 when that
 * resource does not exist.
 */
package com.bellarix.combocleaner.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration

import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.enums.CcOrientation

object Window {
    @SuppressLint("DiscouragedApi")
    fun getNavBarHeight(c: Context): Int {
        var result = 0
        val resources = c.resources

        val orientation = resources.configuration.orientation;
        val ccOrientation = MainActivity.mainActivityUiState.value.orientation;
        // When the app state is not LANDSCAPE and the configuration is not portrait, the bar's
        // width is used instead of a height.
        var resourceId =
            if (ccOrientation == CcOrientation.LANDSCAPE) {
                resources.getIdentifier(
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) "navigation_bar_height" else "navigation_bar_height_landscape",
                    "dimen", "android"
                );
            } else {
                resources.getIdentifier(
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) "navigation_bar_height" else "navigation_bar_width",
                    "dimen", "android"
                );
            }
        // getIdentifier returns 0 when no resource matches, so result stays 0.
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }
}
