/*
 * Holds the AI chat screen state. Quota text starts as "-", and the active conversation, history
 * list and quota-exceeded flag are mutable.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.entities.aiChat.AiChatConversation
import com.bellarix.combocleaner.entities.aiChat.AiChatHistoryChunk
import java.util.ArrayList

data class AiChatStationUiState(
    val quotaStr: String = "-",
    var active: AiChatConversation = AiChatConversation(false),
    var history: List<AiChatHistoryChunk> = ArrayList(),
    var quotaExceeded: Boolean = false
)
