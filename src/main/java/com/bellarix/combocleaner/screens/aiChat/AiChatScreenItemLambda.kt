/*
 * Lazy-list item content that shows an AiChatTransactionView for an AiChatTransaction built from
 * -1L, with showHello set to true.
 */
package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.bellarix.combocleaner.entities.aiChat.AiChatTransaction

internal val AiChatScreenItemLambda: @Composable
(LazyItemScope.() -> Unit) = {
        AiChatTransactionView(transactionUiState = AiChatTransaction(-1L), showHello = true)
}
