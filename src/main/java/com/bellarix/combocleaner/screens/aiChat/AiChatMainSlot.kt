package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.ui.platform.q1_2

import b0.t0_2

import q0.m_2
import q0.p_2
import q0.q_2
import q0.s2

import y0.f_2

internal fun AiChatMainSlot(uiState: s2): (t0_2, m_2?, Int) -> Unit =
    { it, composer, changed ->
        var dirty = changed
        if ((changed and 0xe) == 0) {
            // If bits 1 to 3 of changed are clear, g(it) sets 4 when it returns true and 2
            // otherwise.
            dirty = dirty or if ((composer as p_2).g(it)) 4 else 2
        }
        if ((dirty and 0x5b) == 18 && (composer as p_2).B()) {
            // Mask 0x5b keeps bits 0, 1, 3, 4 and 6; for example, dirty 2 or 16 gives 18.
            composer.P()
        } else {
            q_2.a(
                q1_2.k.a(q2.l_2.Ltr), f_2.b(composer, 1375873114, AiChatMainColumn(it, uiState)),
                composer, 48
            )
        }
    }
