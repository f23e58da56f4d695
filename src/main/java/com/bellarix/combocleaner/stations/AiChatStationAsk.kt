/*
 * Sends a new question through AiChatStation and first moves the transaction when the live
 * conversation is not the active one.
 */
package com.bellarix.combocleaner.stations

import com.google.firebase.analytics.FirebaseAnalytics
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.entities.aiChat.AiChatTransaction
import com.bellarix.combocleaner.utils.Run

internal class AiChatStationAsk(private val newTrans: AiChatTransaction) : () -> Unit {
    override fun invoke() {
        AiChatStation.apply {
            val liveReal = live
            // The move is posted to the main thread, while api_ask below runs at once without
            // waiting for it.
            if (liveReal.chatId != active.chatId)
                Run.launchOnMainThread(
                    AiChatStationAddTransaction(
                        newTrans,
                        liveReal
                    )
                )
            // The quota event name uses the count after this question, e.g. quotaUsed 3 and quota
            // 10 give "ai_chat_quota_4_10".
            val usedCount = quotaUsed + 1
            DemoApp.activity?.let { FirebaseAnalytics.getInstance(it) }
                ?.logEvent("ai_chat_quota_${usedCount}_$quota", null)
            api_ask(newTrans)
        }
    }

}
