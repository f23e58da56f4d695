/*
 * Builds a lazy list item renderer that shows one transaction of the conversation state, picked by
 * index.
 */
package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.bellarix.combocleaner.entities.aiChat.AiChatConversationUiState

/**
 * The index must fall within transactions, and false is passed unchanged to AiChatTransactionView.
 */
internal fun AiChatTransactionItem(uiState: State<AiChatConversationUiState>): @Composable LazyItemScope.(Int) -> Unit =
    { index ->
        val aiChatUiState = uiState.value
        AiChatTransactionView(aiChatUiState.transactions[index], false)
    }
