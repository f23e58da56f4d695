/*
 * Shows the chat input row, but only while the conversation's UI state is FINISHED and live. Typed
 * text lives in remembered state, is capped at 500 characters, and is shown as a character
 * counter. The keyboard Done action and the send icon both follow the same path: hide the
 * keyboard, launch AiChatStation.ask with the current text, then clear the field. The paperclip
 * icon passes the current text to AiChatStation.attacheFile and leaves the field as it is.
 */
package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.paddingSlimVal
import com.bellarix.combocleaner.entities.aiChat.AiChatConversation
import com.bellarix.combocleaner.enums.AiChatTransactionStatus
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.screens.primitives.CcTextField
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.stations.AiChatStation
import com.bellarix.combocleaner.utils.Run

@Composable
fun AIChatFooter(
    modifier: Modifier = Modifier,
    aiChatConversation: AiChatConversation
) {
    // Collecting the state flow recomposes the footer whenever the conversation's status or live
    // flag changes.
    val uiStateKey = aiChatConversation.uiState.collectAsState().value
    // Only an explicit false hides the footer for the live flag. Because this return comes before
    // the remember call, the typed text is dropped when the footer is hidden and recreated empty
    // when it shows again.
    if(uiStateKey.status != AiChatTransactionStatus.FINISHED || uiStateKey.live == false) {
        return
    }

    val keyboardController = LocalSoftwareKeyboardController.current

    // A separate holder is kept because the callbacks below must write the value, while the
    // delegated inputText only reads it.
    val inputTextRemember = remember { mutableStateOf("") }
    val inputText by inputTextRemember

    Row(
        modifier = modifier.padding(paddingSlimVal),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {

            CcTextField(
                value = inputText,
                onValueChange = {
                    // input is capped at 500 characters
                    inputTextRemember.value = if (it.length >= 500) {
                        // A pasted 520-character string keeps its first 500 characters. Exactly
                        // 500 characters also goes through substring, which gives back the same
                        // text.
                        it.substring(0, 500)
                    } else {
                        it
                    }
                },
                modifier = Modifier
                    .height(44.dp)
                    .fillMaxWidth(),
                placeholder = ComposableSingletonsAIChatFooterView.questionPlaceholder,
                trailingIcon = {
                    Box(
                        modifier = Modifier
                            .size(39.dp)
                            .clickable(onClickLabel = "Attach image", onClick = {
                                AiChatStation.attacheFile(inputText)
                            }),
                        contentAlignment = Alignment.Center
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_ai_chat_paperclip),
                            contentDescription = "Attach image",
                        )
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = {
                        keyboardController?.hide()
                        Run.launch {
                            // inputText is read through the state delegate when the action runs,
                            // so it sends whatever the field holds at that moment. That may be an
                            // empty string.
                            AiChatStation.ask(inputText, null)
                            // The field is cleared inside the launched block after ask returns,
                            // not before the launch.
                            inputTextRemember.value = ""
                        }
                    }
                ),
                singleLine = false,
                maxLines = 1,
                contentPadding = PaddingValues(start = 8.dp, top = 9.dp, end = 0.dp, bottom = 0.dp)
            )
            Row(verticalAlignment = Alignment.CenterVertically) {

                Spacer(modifier = Modifier.weight(1f))
                // The counter tracks the capped length, for example "123/500", and stops at
                // "500/500".
                CcText(
                    text = "${inputText.length}/500",
                    type = TextType.SECONDARY_13_400,
                    align = TextAlign.End,
                    maxLines = 2
                )
            }
        }

        // Taps here repeat the keyboard Done path, so both ways of sending behave the same.
        Image(
            painter = painterResource(id = R.drawable.ic_ai_chat_sent),
            contentDescription = "Sent",
            modifier = Modifier
                .size(width = 55.dp, height = 44.dp)
                .clickable(onClickLabel = "Sent", onClick = {
                    keyboardController?.hide()
                    Run.launch {
                        AiChatStation.ask(inputText, null)
                        inputTextRemember.value = ""
                    }
                })
                .padding(start = paddingSlimVal)
        )
    }
}

@Preview
@Composable
fun AIChatFooterPreview() {
    // The preview content comes from a precomposed lambda held in
    // ComposableSingletonsAIChatFooterView.
    Surface(modifier = Modifier, content = ComposableSingletonsAIChatFooterView.footerPreview)
}
