/*
 * Builds the booster's entry screen: an icon, a title and a description, a stats box showing
 * running apps and used RAM, and a Continue button. The button asks PermissionsStation for
 * notification, usage and storage permissions and passes the booster route as the way back.
 * BoosterStation.scan is started only from the granted callback. RAM usage comes from DeviceInfo's
 * shared flow, so the percentage recomposes when that flow emits. The running-app count is read
 * from AppsUtils each time the screen recomposes.
 */
package com.bellarix.combocleaner.screens.booster

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.entities.screen_models.LandingScreenModel
import com.bellarix.combocleaner.entities.screen_models.LandingScreenUiState
import com.bellarix.combocleaner.extensions.format
import com.bellarix.combocleaner.paddingNoVertical
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.screens.base.LandingScreen
import com.bellarix.combocleaner.screens.base.RoundBoxesRow
import com.bellarix.combocleaner.stations.BoosterStation
import com.bellarix.combocleaner.stations.PermissionsStation
import com.bellarix.combocleaner.utils.AppsUtils
import com.bellarix.combocleaner.utils.DeviceInfo
import com.bellarix.combocleaner.utils.DrawableResolver

@Composable
fun BoosterLandingScreen() {
    // Only progressRam is used from this state. It is treated as a fraction and scaled to a
    // percentage below.
    val deviceInfoUiState by DeviceInfo.deviceInfoUiState.collectAsState()

    LandingScreen(
        screenModel = LandingScreenModel().apply {
            assignFrom(
                LandingScreenUiState(
                    icon = DrawableResolver.getDrawable(R.drawable.ic_landing_booster),
                    title = stringResource(R.string.Booster),
                    description = stringResource(R.string.BosterLandingDescription)
                )
            )
            // The trailing lambda after the base state is passed to assignFrom as composable
            // content, and here it carries the stats column.
            assignFrom(
                state = BaseScreenUiState(
                topText = stringResource(R.string.BosterLAndingTopText),
                bottomBarButtonText = stringResource(R.string.Continue),
                bottomBarButtonAction = {
                    PermissionsStation.requestPermissions(
                        permissions = arrayOf(
                            PermissionType.NOTIFICATIONS,
                            PermissionType.USAGE,
                            PermissionType.STORAGE,
                        ),
                        routeBack = Screen.BoosterScreen.route,
                        grantedCallback = { BoosterStation.scan() }
                    )
                }
            )) {
                // The column has a fixed size of 170 by 200 dp, whatever its content.
                Column(
                    modifier = Modifier
                        .size(170.dp, 200.dp)
                        .padding(paddingNoVertical)
                ) {
                    // The arguments are two value, unit and label triples. The app count has an
                    // empty unit. RAM is scaled by 100 and formatted with zero decimals, so a
                    // progressRam of 0.634 becomes 63.4 and shows as 63 with a % unit.
                    RoundBoxesRow(
                        AppsUtils.runningAppsCount.toString(),
                        "",
                        stringResource(R.string.RunningApps),
                        "${(100 * deviceInfoUiState.progressRam).format(0)}",
                        "%",
                        stringResource(R.string.UsedRam)
                    )
                }
            }
        }
    )
}
