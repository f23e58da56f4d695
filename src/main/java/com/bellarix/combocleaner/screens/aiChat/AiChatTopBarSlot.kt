package com.bellarix.combocleaner.screens.aiChat

import b0.a1_2

import c1.l_2

import l0.x3_2

import q0.m_2
import q0.p_2

/**
 * The composable slot for the top bar
 */
internal fun AiChatTopBarSlot(scaffoldState: x3_2): a1_2.(m_2?, Int) -> Unit =
    { composer, changed ->
        if ((changed and 0x51) == 16 && (composer as p_2).B()) {
            // Mask 0x51 keeps bits 0, 4 and 6; for example, changed 0x10 masks to 16 and takes
            // this branch when B() is true.
            composer.P()
        } else {
            AiChatTopBar(l_2.b, scaffoldState.a, composer, 6, 0)
        }
    }
