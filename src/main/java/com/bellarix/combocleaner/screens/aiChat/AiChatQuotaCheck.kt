package com.bellarix.combocleaner.screens.aiChat

import com.bellarix.combocleaner.stations.AiChatStation

/**
 * Gets the conversations, then shows the quota exceeded alert if the quota is exceeded
 */
internal object AiChatQuotaCheck : () -> Unit {
    /**
     * uiState is read only after getConversations() returns, so the check sees whatever that call
     * has already set.
     */
    override fun invoke() {
        val aiChatState = AiChatStation
        aiChatState.getConversations()
        val stationState = aiChatState.uiState.value
        if (stationState.quotaExceeded) {
            aiChatState.showQuotaExceededAlert()
        }
    }
}
