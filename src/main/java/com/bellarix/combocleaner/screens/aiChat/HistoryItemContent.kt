package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.bellarix.combocleaner.entities.aiChat.AiChatConversation
import com.bellarix.combocleaner.entities.aiChat.AiChatHistoryChunk
import com.bellarix.combocleaner.entities.aiChat.AiChatUiState
import com.bellarix.combocleaner.stations.AiChatStation
import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Row for one conversation in a chunk; a tap makes it active and then closes the drawer, if one is
 * given.
 */
private class HistoryItemContent(
    private val group: AiChatHistoryChunk,
    private val uiState: State<AiChatUiState>,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState?
) :@Composable LazyItemScope.(index: Int) -> Unit {
    @Composable

    override fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        HistoryItemView(
            modifier = Modifier,
            conversation = (group.items[index] as AiChatConversation),
            active = uiState.value.active,
            onClick = {
                AiChatStation.setActiveConversation(group.items[index] as AiChatConversation)
                scope.launch {
                    // A null drawerState skips closing; launching in scope keeps the click handler
                    // itself non-suspending.
                    drawerState?.close()
                }

            }
        )
    }
}
