/*
 * Introduces the cleaner feature and starts it. The button asks the permissions station for
 * storage and usage access, and only the granted callback starts a scan on the cleaner station
 * through Run.launch. The content block under the description shows total and used storage from
 * the device info state. Each amount is split by toBytesPair into a first and a second part, which
 * fill separate text slots.
 */
package com.bellarix.combocleaner.screens.cleaner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.paddingNoVertical
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.entities.screen_models.LandingScreenModel
import com.bellarix.combocleaner.entities.screen_models.LandingScreenUiState
import com.bellarix.combocleaner.extensions.toBytesPair
import com.bellarix.combocleaner.screens.base.LandingScreen
import com.bellarix.combocleaner.screens.base.RoundBoxesRow
import com.bellarix.combocleaner.utils.DeviceInfo
import com.bellarix.combocleaner.utils.DrawableResolver
import com.bellarix.combocleaner.utils.Run
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.stations.CleanerStation
import com.bellarix.combocleaner.stations.PermissionsStation

@Composable
fun CleanerLanding() {

  // Kept as a State object rather than delegated. Its value is read inside the content block, so
  // that block picks up device info changes.
  val deviceInfoState = DeviceInfo.deviceInfoUiState.collectAsState()

  LandingScreen(
    screenModel = LandingScreenModel().apply {
      assignFrom(
        LandingScreenUiState(
          icon = DrawableResolver.getDrawable(R.drawable.ic_landing_cleaner),
          title = stringResource(R.string.Cleaner),
          description = stringResource(R.string.CleanerLandingDescription)
        )
      )
      // routeBack gives the permission flow the cleaner screen route to return to. If the
      // permissions are not granted, this code never calls scan.
      assignFrom(
        BaseScreenUiState(
          topText = stringResource(R.string.Cleaner),
          bottomBarButtonText = stringResource(R.string.Continue),
          bottomBarButtonAction = {
            PermissionsStation.requestPermissions(
              permissions = arrayOf(
                PermissionType.STORAGE,
                PermissionType.USAGE
              ),
              routeBack = Screen.CleanerScreen.route,
              grantedCallback = {
                Run.launch {
                  CleanerStation.scan()
                }
              }
            )
          }
        )
      ) {
        // The first part of each pair goes to text1_1 or text2_1 and the second part to text1_1_1
        // or text2_1_1, next to the total and used storage labels.
        val totalMem = deviceInfoState.value.totalMem.toBytesPair()
        val usedMem = deviceInfoState.value.usedMem.toBytesPair()
        Column(
          modifier = Modifier
            .size(170.dp, 200.dp)
            .padding(paddingNoVertical)
        ) {
          RoundBoxesRow(
            text1_1 = totalMem.first,
            text1_1_1 = totalMem.second,
            text1_2 = stringResource(R.string.TotalStorage),
            text2_1 = usedMem.first,
            text2_1_1 = usedMem.second,
            text2_2 = stringResource(R.string.UsedStorage)
          )
        }
      }
    }
  )
}
