/*
 * Draws the AI chat header strip: a daily-limit label followed by the quota string, plus an
 * Upgrade area that only non-premium users see. It collects two state flows,
 * MainActivity.mainActivityUiState for orientation and premium, and AiChatStation.uiState for
 * quotaStr, so the header recomposes when either one changes. Orientation picks the text styles,
 * and premium decides both the quota row's alignment and whether the Upgrade area exists. Tapping
 * Upgrade navigates to the buy screen through DemoApp.activity.
 */
package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.aiChatBackground
import com.bellarix.combocleaner.enums.CcOrientation
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.paddingHorizontal
import com.bellarix.combocleaner.paddingSlimVal
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.stations.AiChatStation

@Composable
fun AiChatHeader(modifier: Modifier = Modifier) {
    // collectAsState subscribes during composition, and reading .value below ties recomposition to
    // orientation and premium changes.
    val mActivityState = MainActivity.mainActivityUiState.collectAsState()
    val aiChatStationUiState = AiChatStation.uiState.collectAsState()
    val orientation = mActivityState.value.orientation

    // Landscape selects AI_CHAT_TEXT_16_500 and every other orientation selects
    // AI_CHAT_TEXT_15_400; the label and the quota value share this style.
    var textType = if(orientation == CcOrientation.LANDSCAPE) TextType.AI_CHAT_TEXT_16_500 else TextType.AI_CHAT_TEXT_15_400
    // Uses the same landscape test as textType, read straight from the state rather than from the
    // local orientation value.
    var upgradeTextType = if(mActivityState.value.orientation == CcOrientation.LANDSCAPE) TextType.BLUE_18_500 else TextType.BLUE_16_500


    // Only the bottom corners are rounded, by 15.dp, and the top edge stays square.
    Surface(
        modifier = modifier.padding(paddingHorizontal),
        shape = RoundedCornerShape(
            topStart = 0.dp,
            topEnd = 0.dp,
            bottomEnd = 15.dp,
            bottomStart = 15.dp,
        ),
        color = MaterialTheme.colors.aiChatBackground,
    ) {

        // A Box is used so that the quota row and the Upgrade row can overlap, each placed
        // independently with align.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 2.dp)
        ) {
            // Without the upgrade button the quota line is centered
            Row(
                modifier = Modifier
                    .align(if (mActivityState.value.premium) Alignment.Center else Alignment.CenterStart)
                    .padding(start = paddingSlimVal)
            ) {
                // The label and the quota value sit side by side with no separator, so any spacing
                // must come from the strings themselves.
                CcText(
                    text = stringResource(R.string.DailyLimit),
                    type = textType,
                )

                // quotaStr is shown exactly as the station provides it, with no formatting here.
                CcText(
                    text = aiChatStationUiState.value.quotaStr,
                    type = textType,
                )
            }

            if (!mActivityState.value.premium) {
                // Drawn after the quota row, so it sits on top; its background matches the surface
                // colour, so a long quota line running under it is hidden rather than overlapping
                // the Upgrade text.
                Row(
                    modifier = Modifier
                        .height(48.dp)
                        .background(MaterialTheme.colors.aiChatBackground)
                        .align(Alignment.CenterEnd)
                        .padding(end = paddingSlimVal)
                        .clickable {
                            // If DemoApp.activity is null, the tap does nothing.
                            DemoApp.activity?.navigate(Screen.BuyScreen.route)
                        },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CcText(
                        text = stringResource(R.string.Upgrade),
                        type = upgradeTextType,
                        modifier = Modifier,
                        align = TextAlign.Center
                    )
                }
            }
        }
    }
}

@Preview
@Composable
fun AiChatHeaderPreview() {
    // A fixed 300 by 100 dp white box gives the preview a bounded area.
    Box(modifier = Modifier
        .width(300.dp)
        .height(100.dp)
        .background(Color.White)
    ) {

        AiChatHeader()
    }
}
