/*
 * Receives the parsed reply to an ask request and either passes it on to AiChatStation for
 * response handling or ends the transaction with an error.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.aiChat.AiChatTransaction
import com.bellarix.combocleaner.enums.AiChatTransactionStatus

internal class AiChatStationApiAsk(private val trans: AiChatTransaction) : (Map<String, Any?>) -> Unit {
    override fun invoke(json: Map<String, Any?>) {
        if (json.keys.contains("generating"))
            AiChatStation.handle_ask_response(json, trans)
        else {
            // A reply without the "generating" key counts as failed: the localized error text
            // becomes chunks, and the status closes the API side.
            trans.splitAndAddAsChunks(DemoApp.getResString(R.string.AiChatSomeThingWentWrong))
            trans.status = AiChatTransactionStatus.API_FINISHED
        }
    }
}
