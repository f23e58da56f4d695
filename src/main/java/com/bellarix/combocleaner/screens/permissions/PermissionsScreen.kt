/*
 * Shows the permissions screen as a modal dialog that states how many permissions are still
 * missing and lists one container per requested permission type. A single close action, guarded by
 * a remembered flag, hands PermissionsStation.callBack to Run.launch and starts the dialog's
 * animated close. The system back key, the top bar back button and every PermissionContainer share
 * that action, the containers through closeAction. Text sizes follow the orientation held in
 * MainActivity's UI state.
 */
package com.bellarix.combocleaner.screens.permissions

import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.entities.screen_models.BaseScreenModel
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.enums.CcOrientation
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.paddingHorizontal
import com.bellarix.combocleaner.paddingSlimVal
import com.bellarix.combocleaner.paddingVerticalVal
import com.bellarix.combocleaner.screens.base.BaseScreen
import com.bellarix.combocleaner.screens.dialogs.ModalTransitionDialog
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.stations.PermissionsStation
import com.bellarix.combocleaner.utils.Run
import com.bellarix.combocleaner.R

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

@Composable
fun PermissionsScreen(requestedPermissions:Array<PermissionType>) {
    // Orientation from this state picks the description text size and is passed to each permission
    // container.
    val mActivityState by MainActivity.mainActivityUiState.collectAsState()
    // Remembered across recompositions so the close work runs once, even if close is triggered
    // again while the dialog is still animating out.
    val backPressed = remember { mutableStateOf(false) }

    // The dialog's own callback does nothing; all closing work goes through action below.
    ModalTransitionDialog(
        callBack = { },
        dismissOnClickOutside = true
    ) { modalTransitionDialogHelper ->
        val action = {
            if(!backPressed.value) {
                // Set before anything else so any further call of action before the dialog
                // disappears is ignored.
                backPressed.value = true
                // The station callback is handed to Run.launch before the dialog's animated close
                // is triggered.
                Run.launch {
                    PermissionsStation.callBack.invoke()
                }
                modalTransitionDialogHelper.triggerAnimatedClose()
            }
        }
        // Always enabled, so a system back press while the dialog is shown goes through the same
        // guarded action as the top bar back button.
        BackHandler(true, action)
        BaseScreen(screenModel = BaseScreenModel().apply {
            assignFrom(
                state = BaseScreenUiState(
                    topBar = true,
                    topText = "",
                    topBarBackAction = action
                ),
                content = {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .widthIn(max = 700.dp)
                            .padding(paddingHorizontal)
                            .verticalScroll(rememberScrollState())
                            .padding(bottom = paddingVerticalVal),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Counted during composition, so the shown number follows the station each
                        // time this content recomposes. A count of 1 picks the singular
                        // PermissionMissing text; 0, or 2 and more, pick PermissionsMissing.
                        val missingSum = PermissionsStation.countMissingPermissions()
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CcText(text = "$missingSum ", TextType.RED_16_600)
                            CcText(
                                text = if (missingSum == 1)
                                    stringResource(id = R.string.PermissionMissing)
                                else
                                    stringResource(id = R.string.PermissionsMissing),
                                TextType.PRIMARY_16_600
                            )
                        }
                        // Landscape uses the 15-size description type, portrait the 13-size one.
                        CcText(
                            text = stringResource(id = R.string.PermissionScreenDescription),
                            type = if (mActivityState.orientation == CcOrientation.LANDSCAPE)
                                TextType.DESCRIPTION_15_400
                            else
                                TextType.DESCRIPTION_13_400,
                            modifier = Modifier.padding(vertical = paddingSlimVal)
                                .align(Alignment.CenterHorizontally),
                            TextAlign.Left
                        )
                        // Each type's model is fetched from PermissionsStation and gets
                        // closeAction set to action on every recomposition, so a container closes
                        // the dialog through the same once-only path.
                        requestedPermissions.forEach { type ->
                            PermissionContainer(
                                model = PermissionsStation.getTypeState(type)
                                    .also { it.closeAction = action },
                                orientation = mActivityState.orientation
                            )
                        }
                    }
                }
            )
        })
    }
}

@Preview
@Composable
fun PermissionsScreenPreview(){
    // Passes four permission types, so the preview shows one container for each.
    PermissionsScreen(arrayOf(PermissionType.NOTIFICATIONS, PermissionType.ACCESSIBILITY, PermissionType.USAGE, PermissionType.STORAGE))
}
