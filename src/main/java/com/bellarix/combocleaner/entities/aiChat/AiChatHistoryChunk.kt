/*
 * Groups conversations under one title, taking its date from the first conversation and starting
 * its list with it.
 */
package com.bellarix.combocleaner.entities.aiChat

class AiChatHistoryChunk(var title: String, item: AiChatConversation) {
    var date: Long = item.date
    var items: MutableList<AiChatConversation> = ArrayList()

    init {
        items.add(item)
    }
}
