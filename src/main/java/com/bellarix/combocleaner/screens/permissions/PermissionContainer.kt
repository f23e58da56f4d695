/*
 * Renders a card for one permission that is still missing, built from a PermissionViewModel:
 * optional title, description, numbered steps, instruction text and close button, plus a button
 * that opens the system settings for the model's type. The card is visible only while
 * model.granted is false and animates away once it turns true. The settings button hands
 * PermissionsStation.openSettings a callback that refreshes the granted set and, once no requested
 * permission is missing, launches PermissionsStation.callBack through Run. A preview stacks four
 * cards for different permission types, using the orientation from MainActivity's UI state.
 */
package com.bellarix.combocleaner.screens.permissions

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.paddingHorizontal
import com.bellarix.combocleaner.paddingSlimVal
import com.bellarix.combocleaner.paddingVertical
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.blue
import com.bellarix.combocleaner.enums.ButtonType
import com.bellarix.combocleaner.enums.CcOrientation
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.screens.primitives.ButtonModel
import com.bellarix.combocleaner.screens.primitives.CcButton
import com.bellarix.combocleaner.screens.primitives.CcMarkdown
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.stations.PermissionViewModel
import com.bellarix.combocleaner.stations.PermissionsStation
import com.bellarix.combocleaner.utils.Run

@Composable
fun PermissionContainer(
    model: PermissionViewModel, orientation: CcOrientation,
) {
    // Visibility follows !model.granted, so the card fades in over 2000 ms, and when granted flips
    // to true it waits 500 ms and then slides out over 500 ms.
    AnimatedVisibility(
        visible = !model.granted,
        enter = fadeIn(animationSpec = tween(2_000)),
        // slides out to the left by its full width
        exit = slideOut(
            animationSpec = tween(durationMillis = 500, delayMillis = 500, easing = FastOutLinearInEasing),
            targetOffset = { IntOffset(-it.width, 0) }
        ),
    ) {

        // Every orientation other than LANDSCAPE gets the tighter 4.dp outer padding; LANDSCAPE
        // gets 16.dp.
        val padding = if (orientation != CcOrientation.LANDSCAPE) 4.dp else 16.dp

        // The two paddings add up, so the vertical inset is padding plus 3.dp, for example 4 + 3 =
        // 7.dp outside landscape.
        Card(
            modifier = Modifier
                .padding(padding)
                .padding(vertical = 3.dp)
                .clickable(onClickLabel = stringResource(R.string.Open)) { },
            elevation = 8.dp
        ) {
            // Inner content gets 10.dp on all sides and an extra paddingSlimVal at the bottom.
            Box(
                modifier = Modifier
                    .padding(10.dp)
                    .padding(bottom = paddingSlimVal)
            ) {
                Column {
                    // Title, description, instruction and close button are each optional: a null
                    // resource id leaves that element out, so the column holds only what the model
                    // supplies.
                    model.titleResId?.let {
                        CcMarkdown(
                            stringResource(it),
                            TextType.PRIMARY_16_600,
                            Modifier.padding(bottom = paddingSlimVal),
                            TextAlign.Left
                        )
                    }
                    // Description, steps and instruction all use the same text style, 13 outside
                    // landscape and 15 in landscape.
                    model.descriptionResId?.let {
                        CcMarkdown(
                            stringResource(it),
                            if (orientation != CcOrientation.LANDSCAPE) TextType.DESCRIPTION_13_400 else TextType.DESCRIPTION_15_400,
                            Modifier.padding(bottom = paddingSlimVal),
                            TextAlign.Left
                        )
                    }
                    // When there are no steps, the whole block is skipped, including its
                    // paddingVertical gap.
                    if (model.steps.isNotEmpty()) {
                        Column(modifier = Modifier.padding(paddingVertical)) {
                            // Steps are numbered from one, so index 0 shows "1".
                            model.steps.forEachIndexed { index, stepResId ->
                                Row {
                                    // numbered circle in front of each step
                                    Box(
                                        modifier = Modifier
                                            .size(with(LocalDensity.current) { 16.sp.toDp() })
                                            .aspectRatio(1f)
                                            .clip(CircleShape)
                                            .background(MaterialTheme.colors.blue),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // The number's text size follows the orientation, 12
                                        // outside landscape and 14 in landscape, inside the 16.sp
                                        // circle.
                                        CcText(
                                            (index + 1).toString(),
                                            if (orientation != CcOrientation.LANDSCAPE) TextType.WHITE_12_400 else TextType.WHITE_14_400
                                        )
                                    }
                                    // Step text sits to the right of its numbered circle, offset
                                    // by paddingSlimVal.
                                    CcMarkdown(
                                        stringResource(stepResId),
                                        if (orientation != CcOrientation.LANDSCAPE) TextType.DESCRIPTION_13_400 else TextType.DESCRIPTION_15_400,
                                        Modifier.padding(start = paddingSlimVal, bottom = paddingSlimVal),
                                        TextAlign.Left
                                    )
                                }
                            }
                        }
                    }
                    model.instructionResId?.let {
                        CcMarkdown(
                            stringResource(it),
                            if (orientation != CcOrientation.LANDSCAPE) TextType.DESCRIPTION_13_400 else TextType.DESCRIPTION_15_400,
                            Modifier.padding(bottom = paddingSlimVal),
                            TextAlign.Left
                        )
                    }
                    // The bordered close button appears only when the model has a close title.
                    model.closeTitleResId?.let {
                        CcButton(
                            Modifier.padding(bottom = paddingSlimVal),
                            ButtonModel(
                                ButtonType.BORDERED,
                                stringResource(it),
                                TextType.BLUE_16_500,
                                paddingHorizontal
                            ) {
                                // A null closeAction makes the button do nothing rather than fail.
                                model.closeAction?.invoke()
                            }
                        )
                    }
                    // The filled settings button is always shown, whatever optional fields the
                    // model has.
                    CcButton(
                        Modifier.semantics {
                            // The semantics block is not composable, so the title is resolved with
                            // DemoApp.getResString instead of stringResource; without a title, no
                            // content description is set.
                            model.titleResId?.let { contentDescription = DemoApp.getResString(it) }
                        },
                        ButtonModel(
                            ButtonType.FILLED,
                            stringResource(model.openSettingsTitleResId),
                            TextType.WHITE_16_500,
                            paddingHorizontal
                        ) {
                            // The trailing lambda is the completion handed to openSettings; it
                            // refreshes the granted permissions first, so the isTypeGranted checks
                            // below see the current state.
                            PermissionsStation.openSettings(model.type, "") {
                                PermissionsStation.updateGrantedPermissions()
                                // run the callback once every requested permission is granted
                                if (PermissionsStation.requestedPermissions.firstOrNull { !PermissionsStation.isTypeGranted(it) } == null) {
                                    // The callback is launched through Run rather than called
                                    // inline in the completion.
                                    Run.launch {
                                        PermissionsStation.callBack()
                                    }
                                }
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * The preview draws the card for four permission types on a light gray background.
 */
@Preview
@Composable
fun PermissionContainerPreview(){
    // collectAsState subscribes to MainActivity's UI state, so the preview recomposes with the
    // current orientation.
    val mainActivityUiState by MainActivity.mainActivityUiState.collectAsState()
    Column(modifier = Modifier.background(Color.LightGray)) {
        // Each model comes from PermissionsStation.getTypeState, and a type that is already
        // granted renders nothing because its card is not visible.
        PermissionContainer(PermissionsStation.getTypeState(PermissionType.ACCESSIBILITY), mainActivityUiState.orientation)
        PermissionContainer(PermissionsStation.getTypeState(PermissionType.STORAGE), mainActivityUiState.orientation)
        PermissionContainer(PermissionsStation.getTypeState(PermissionType.USAGE), mainActivityUiState.orientation)
        PermissionContainer(PermissionsStation.getTypeState(PermissionType.NOTIFICATIONS), mainActivityUiState.orientation)
    }
}
