/*
 * Groups conversations into titled chunks for Today, Yesterday and Older by their age in whole
 * days. groupHistory sorts the input newest first and passes each conversation to add, which
 * appends it to the chunk with a matching title or starts a new one. Chunks are created in
 * first-seen order, so the newest bucket comes first. The items list is kept between calls, so a
 * second call on the same instance adds to the earlier chunks.
 */
package com.bellarix.combocleaner.entities.aiChat

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R

class AiChatHistoryFactory() {
    var items: MutableList<AiChatHistoryChunk> = mutableListOf()

    private fun add(title: String, con : AiChatConversation): Unit {
        val chunk = items.find { ch -> ch.title == title }
        if (chunk!= null){
            chunk.items.add(con)
            // Keeps each chunk ordered newest first after every append.
            if(chunk.items.size > 1){
                chunk.items.sortByDescending { r -> r.date }
            }
        }else{
            val nu = AiChatHistoryChunk(title, con)
            items.add(nu)
        }
    }

    fun groupHistory(hArray: List<AiChatConversation>): List<AiChatHistoryChunk> {
        val sorted = hArray.sortedByDescending { it.date }

        val now = System.currentTimeMillis() / 1000
        for (i in sorted) {
            // Integer division: a conversation 30 hours old gives 108000 / 86400 = 1, so it goes
            // to Yesterday.
            val diffDays = (now - i.date) / (24 * 3600)
            if (diffDays < 1) {
                add(DemoApp.getResString(R.string.Today), i)
            } else if (diffDays < 2) {
                add(DemoApp.getResString(R.string.Yesterday), i)
            } else {
                add(DemoApp.getResString(R.string.Older), i)
            }
        }
        return items
    }
}
