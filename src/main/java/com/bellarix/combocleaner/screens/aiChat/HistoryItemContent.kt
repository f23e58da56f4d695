/*
 * Builds the row content for one history group in a lazy list. Each index shows its conversation
 * as a HistoryItemView, checked against the station's active value. Tapping a row makes that
 * conversation active and then closes the drawer. Every entry in group.items must be an
 * AiChatConversation, or the cast throws.
 */
package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.bellarix.combocleaner.entities.aiChat.AiChatConversation
import com.bellarix.combocleaner.entities.aiChat.AiChatHistoryChunk
import com.bellarix.combocleaner.stations.AiChatStation
import com.bellarix.combocleaner.stations.AiChatStationUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun HistoryItemContent(
    group: AiChatHistoryChunk,
    uiState: State<AiChatStationUiState>,
    scope: CoroutineScope,
    drawerState: DrawerState?
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
        HistoryItemView(
            modifier = Modifier,
            conversation = (group.items[index] as AiChatConversation),
            active = uiState.value.active,
            action = {
                AiChatStation.setActiveConversation(group.items[index] as AiChatConversation)
                scope.launch {
                    // When drawerState is null, the conversation is still selected but nothing
                    // closes. Launching in scope lets the suspending close run outside the click
                    // handler.
                    drawerState?.close()
                }

            }
        )
}
