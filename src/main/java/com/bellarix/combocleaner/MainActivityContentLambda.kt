/*
 * Composable root content for the main activity. It collects the shared alert-dialog state, stores
 * the navigation bar height, and picks dark or light colours from the settings. It then tints both
 * system bars to match and draws the navigation host and the permissions UI. When the alert state
 * asks for it, it also shows the alert dialog.
 */
package com.bellarix.combocleaner

import android.os.Build
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView

import com.bellarix.combocleaner.screens.Navigation
import com.bellarix.combocleaner.screens.primitives.CcAlertDialog
import com.bellarix.combocleaner.stations.PermissionsStation
import com.bellarix.combocleaner.stations.SettingsStation
import com.bellarix.combocleaner.utils.Window

class MainActivityContentLambda(
    private val view:ComposeView,
    private val activity: MainActivity
    ) {
    @Composable
    operator fun invoke() {
        val uiAlertState by MainActivity.alertDialogState.collectAsState()
        val context = view.context
        // navBarHeight is reassigned on every composition, so it follows whatever
        // Window.getNavBarHeight reports for the view's context at that moment.
        navBarHeight = Window.getNavBarHeight(context)
        MaterialTheme(
            colors = if (SettingsStation.isDarkMode()) DarkColors else LightColors
        ) {
            // Match the navigation bar color to the theme
            activity.window.setNavigationBarColor(
                view.resources.getColor(
                    if (SettingsStation.isDarkMode()) R.color.black else R.color.gray,
                    null
                )
            );

            // Get the activity's window and set the status bar color
            activity.window.setStatusBarColor(
                view.resources.getColor(
                    if (SettingsStation.isDarkMode()) R.color.black else R.color.gray,
                    null
                )
            );

            Navigation(
                activity
            )
            PermissionsStation.Ui()

            // The dialog is part of the tree only while the collected alert state has show set.
            // Once show turns false, the next composition drops it.
            if (uiAlertState.show)
                CcAlertDialog()
            // The check admits API 29 and later only. Because it sits in the composable body,
            // reportFullyDrawn runs on each composition, not just the first.
            if(Build.VERSION.SDK_INT >28)
                activity.reportFullyDrawn()
        }
    }

}
