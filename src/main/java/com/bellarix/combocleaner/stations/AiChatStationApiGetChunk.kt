/*
 * Handles the parsed reply to a chunk request the same way an ask reply is handled.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.aiChat.AiChatTransaction
import com.bellarix.combocleaner.enums.AiChatTransactionStatus

internal class AiChatStationApiGetChunk(private val trans: AiChatTransaction) :
    (Map<String, Any?>) -> Unit {
    override fun invoke(json: Map<String, Any?>) {
        if (json.keys.contains("generating"))
            AiChatStation.handle_ask_response(json, trans)
        else {
            // Any reply missing "generating" ends the transaction with the localized error text,
            // split into chunks and marked API_FINISHED.
            trans.splitAndAddAsChunks(DemoApp.getResString(R.string.AiChatSomeThingWentWrong))
            trans.status = AiChatTransactionStatus.API_FINISHED
        }
    }
}
