package com.bellarix.combocleaner.screens.aiChat

import c1.l_2

import com.bellarix.combocleaner.entities.aiChat.AiChatConversation

import q0.m_2
import q0.p_2
import q0.s2

/**
 * Builds the footer from the conversation active in uiState, which is read again each time this
 * branch runs.
 */
internal fun AiChatFooterSlot(uiState: s2): (m_2?, Int) -> Unit =
    { composer, changed ->
        if ((changed and 0xb) == 2 && (composer as p_2).B()) {
            composer.P()
        } else {
            AIChatFooter(
                l_2.b,
                `AiChatScreen$lambda$1`(uiState).active,
                composer,
                (AiChatConversation.`$stable` shl 3) or 6,
                0
            )
        }
    }
