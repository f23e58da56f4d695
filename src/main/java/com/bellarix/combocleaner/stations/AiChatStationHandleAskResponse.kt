/*
 * A callback that requests the next chunk of the given transaction's answer.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.entities.aiChat.AiChatTransaction

internal class AiChatStationHandleAskResponse(private val trans: AiChatTransaction) :
    () -> Unit {
    override fun invoke() {
        AiChatStation.api_getChunk(trans)
    }
}
