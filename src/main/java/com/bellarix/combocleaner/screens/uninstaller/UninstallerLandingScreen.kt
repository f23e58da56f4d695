/*
 * Shows the uninstaller's landing page and starts its scan once the user continues. The landing
 * model is filled twice: first with the icon, title and description, then with the top text and a
 * Continue button. The button asks PermissionsStation for usage access, passing the uninstaller
 * screen's route and a callback that runs InstalledAppsStation.scan. No content slot is given, so
 * the page holds only the landing texts and the bar.
 */
package com.bellarix.combocleaner.screens.uninstaller

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.entities.screen_models.LandingScreenModel
import com.bellarix.combocleaner.entities.screen_models.LandingScreenUiState
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.screens.base.LandingScreen
import com.bellarix.combocleaner.stations.InstalledAppsStation
import com.bellarix.combocleaner.stations.PermissionsStation
import com.bellarix.combocleaner.utils.DrawableResolver

@Composable
fun UninstallerLandingScreen() {
    // A new model is built on every recomposition; both assignFrom calls must run before
    // LandingScreen reads it.
    LandingScreen(
        screenModel = LandingScreenModel().apply {
            assignFrom(
                LandingScreenUiState(
                    icon = DrawableResolver.getDrawable(R.drawable.ic_landing_uninstaller),
                    title = stringResource(R.string.UninstallerLandingTitle),
                    description = stringResource(R.string.UninstallerLandingDescription)
                )
            )
            // The rarely-used and by-size tabs need usage access, so the scan starts from the
            // granted callback.
            assignFrom(
                BaseScreenUiState(
                    topText = stringResource(R.string.UninstallerLandingTopText),
                    bottomBarButtonText = stringResource(R.string.Continue),
                    bottomBarButtonAction = {
                        PermissionsStation.requestPermissions(
                            arrayOf(PermissionType.USAGE),
                            Screen.UninstallerScreen.route
                        ) { InstalledAppsStation.scan() }
                    }
                ),
                null
            )
        }
    )
}
