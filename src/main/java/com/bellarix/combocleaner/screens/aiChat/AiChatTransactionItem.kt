package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.foundation.lazy.a_2

import q0.m_2
import q0.p_2
import q0.s2

internal fun AiChatTransactionItem(uiState: s2): a_2.(Int, m_2?, Int) -> Unit =
    { index, composer, changed ->
        var dirty = changed
        if ((changed and 0x70) == 0) {
            // If bits 4 to 6 of changed are clear, e(index) sets 32 when it returns true and 16
            // otherwise.
            dirty = dirty or if ((composer as p_2).e(index)) 32 else 16
        }
        if ((dirty and 0x2d1) == 144 && (composer as p_2).B()) {
            composer.P()
        } else {
            // The index must fall within transactions, or the lookup throws.
            val aiChatUiState = `AiChatScreenContent$lambda$10`(uiState)
            AiChatTransactionView(aiChatUiState.transactions[index], false, composer, 56)
        }
    }
