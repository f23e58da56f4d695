/*
 * Moves a transaction out of AiChatStation's active conversation into the given live conversation,
 * then makes that conversation active and links the transaction back to it.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.entities.aiChat.AiChatConversation
import com.bellarix.combocleaner.entities.aiChat.AiChatTransaction

internal class AiChatStationAddTransaction(
    private val newTrans: AiChatTransaction,
    private val liveReal: AiChatConversation
) : () -> Unit {
    override fun invoke() {
        AiChatStation.apply {
            active.removeTransaction(newTrans)
            liveReal.addTransaction(newTrans)
            active = liveReal
            newTrans.conversation = liveReal
        }
    }
}
