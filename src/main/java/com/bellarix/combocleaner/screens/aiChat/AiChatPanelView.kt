/*
 * Draws a tappable card that opens the AI chat screen. The card has a title row with an arrow
 * icon, and a second row with a droid icon beside the chatbot name and description. Only
 * orientation is read from MainActivity's UI state, and it sets the size of the description text.
 */
package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.CcOrientation
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.paddingBottom
import com.bellarix.combocleaner.paddingSlimVal
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.screens.primitives.CcText

@Composable
fun AiChatPanel(modifier: Modifier) {
    // Collected only for orientation, so the card recomposes when orientation changes.
    val mActivityState = MainActivity.mainActivityUiState.collectAsState()

    // The clickable modifier is applied to the caller's modifier, so a tap anywhere on the card
    // navigates; nothing happens if DemoApp.activity is null.
    Surface(modifier = modifier.clickable {
        DemoApp.activity?.navigate(Screen.AiChatScreen.route)
    }) {

        Column(
            modifier = Modifier
                .padding(paddingSlimVal)
        ) {

            Row(
                modifier = Modifier.padding(paddingBottom),
            ) {
                // A long localized title is cut off after two lines with an ellipsis.
                CcText(
                    text = stringResource(R.string.PersonalSecurityAssistant),
                    type = TextType.PRIMARY_16_600,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )

                // The weighted spacer takes up all leftover width, which pushes the arrow to the
                // far end of the row.
                Spacer(modifier = Modifier.weight(1f))

                Image(
                    painter = painterResource(R.drawable.ic_ai_chat_arrow),
                    contentDescription = null, // филировательная иконка, но очень в тему
                )
            }


            Row {
                // The end padding keeps the droid icon apart from the text column beside it.
                Image(
                    painter = painterResource(R.drawable.ic_ai_chat_droid),
                    contentDescription = null, // тоже филировательная
                    modifier = Modifier.padding(end = paddingSlimVal)
                )

                Column() {
                    CcText(
                        text = stringResource(R.string.Chatbot),
                        type = TextType.PRIMARY_16_500,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )

                    // Any non-landscape orientation uses DESCRIPTION_13_400 and landscape uses
                    // DESCRIPTION_15_400; in both cases the text is cut off after four lines.
                    CcText(
                        text = stringResource(R.string.ChatbotDescription),
                        type = if (mActivityState.value.orientation != CcOrientation.LANDSCAPE) TextType.DESCRIPTION_13_400 else TextType.DESCRIPTION_15_400,
                        align = TextAlign.Start,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
