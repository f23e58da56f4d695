package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.ui.platform.q1_2

import b0.t0_2

import l0.x3_2

import q0.m_2
import q0.p_2
import q0.q_2

import y0.f_2

/**
 * Lays out the top bar left to right
 */
fun AiChatScaffoldContent(topBarPadding: t0_2, scaffoldState: x3_2): (m_2?, Int) -> Unit =
    { composer, changed ->
        if ((changed and 0xb) == 2 && (composer as p_2).B()) {
            composer.P()
        } else {
            // Ltr is fixed here, so the top bar lays out left to right even under a right-to-left
            // locale.
            q_2.a(
                q1_2.k.a(q2.l_2.Ltr), f_2.b(composer, 1482357665, AiChatTopBarHost(topBarPadding, scaffoldState)),
                composer, 48
            )
        }
    }
