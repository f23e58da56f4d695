package com.bellarix.combocleaner.screens.aiChat

import com.bellarix.combocleaner.entities.aiChat.AiChatHistoryChunk

/**
 * Key is the chunk date joined to the row index; index 3 gives "<date>_3".
 */
internal class HistoryItemKey(
    private val chunk: AiChatHistoryChunk
) :(Int) -> Any {
    override fun invoke(index: Int) = "${chunk.date}_$index"

}
