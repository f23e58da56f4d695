/*
 * A predicate that matches conversations whose chatId is empty.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.entities.aiChat.AiChatConversation

internal object AiChatStationSetLiveId : (AiChatConversation) -> Boolean {
    override fun invoke(it: AiChatConversation) = it.chatId == ""
}
