/*
 * Mutable UI state for one chat conversation: its transactions and count, live flag, scroll
 * target, status, title and chat id.
 */
package com.bellarix.combocleaner.entities.aiChat

import com.bellarix.combocleaner.enums.AiChatTransactionStatus

data class AiChatConversationUiState(
    var transactions: MutableList<AiChatTransaction> = ArrayList(),
    var transactionCount: Int = 0,
    var live: Boolean = false,
    var scrollTarget: String = "",
    var status: AiChatTransactionStatus = AiChatTransactionStatus.FINISHED,
    var title: String = "",
    var chatId: String = ""
)
