package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.ui.platform.q1_2

import q0.m_2
import q0.p_2
import q0.q_2
import q0.s2

import y0.f_2

/**
 * Wraps the footer slot so it is laid out left to right whatever the locale.
 */
internal fun AiChatFooterHost(uiState: s2): (m_2?, Int) -> Unit =
    { composer, changed ->
        if ((changed and 0xb) == 2 && (composer as p_2).B()) {
            composer.P()
        } else {
            q_2.a(
                q1_2.k.a(q2.l_2.Ltr), f_2.b(composer, -340829598, AiChatFooterSlot(uiState)),
                composer, 48
            )
        }
    }
