package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.ui.platform.q1_2

import b0.y_2

import l0.x3_2

import q0.m_2
import q0.p_2
import q0.q_2

import y0.f_2

/**
 * Scaffold slot showing the history column, laid out left to right
 */
internal fun AiChatScaffoldBodySlot(scaffoldState: x3_2): y_2.(m_2?, Int) -> Unit =
    { composer, changed ->
        if ((changed and 0x51) == 16 && (composer as p_2).B()) {
            // This is the same 0x51 check as the top bar slot: only a masked value of 16 with B()
            // true reaches P().
            composer.P()
        } else {
            // Ltr is forced for the history column as well.
            q_2.a(
                q1_2.k.a(q2.l_2.Ltr), f_2.b(composer, -1828782153, AiChatHistoryColumn(scaffoldState)),
                composer, 48
            )
        }
    }
