/*
 * Shows the media cleaner's landing page. On first composition it asks MediaStation to compute
 * media data. It then fills a LandingScreenModel with the page's icon and texts and a start-scan
 * button whose action requests storage permission before scanning.
 */
package com.bellarix.combocleaner.screens.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.res.stringResource
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.entities.screen_models.LandingScreenModel
import com.bellarix.combocleaner.entities.screen_models.LandingScreenUiState
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.screens.base.LandingScreen
import com.bellarix.combocleaner.stations.MediaStation
import com.bellarix.combocleaner.stations.PermissionsStation
import com.bellarix.combocleaner.utils.DrawableResolver

@Composable
fun MediaLandingScreen() {
    // Keyed on Unit, so the calculation launches once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        MediaStation.calculateMediaData()
    }

    LandingScreen(
        screenModel = LandingScreenModel().apply {
            assignFrom(
                LandingScreenUiState(
                    icon = DrawableResolver.getDrawable(R.drawable.ic_landing_media),
                    title = stringResource(R.string.MediaLandingTitle),
                    description = stringResource(R.string.MediaLandingDescription)
                )
            )
            assignFrom(
                BaseScreenUiState(
                    topText = stringResource(R.string.MediaLandingTopText),
                    bottomBarButtonText = stringResource(R.string.StartScan),
                    bottomBarButtonAction = {
                        PermissionsStation.requestPermissions(
                            permissions = arrayOf(PermissionType.STORAGE),
                            routeBack = Screen.MediaCleanerScreen.route,
                        ) {
                            MediaStation.scan()
                        }
                    }
                )
            ) { }
        }
    )
}
