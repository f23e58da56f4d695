package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.bellarix.combocleaner.entities.aiChat.AiChatTransaction

internal val AiChatScreenItemLambda = object : @Composable
(LazyItemScope.() -> Unit) {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Shows an AiChatTransaction built from -1L, flagged as the last entry.
        AiChatTransactionView(transaction = AiChatTransaction(-1L), last = true)
    }

}
