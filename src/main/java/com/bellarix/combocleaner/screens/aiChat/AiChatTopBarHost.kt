package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.foundation.layout.c_2

import b0.t0_2

import c1.l_2
import c1.o_2

import l0.e0_2
import l0.p0_2
import l0.r0_2
import l0.x3_2

import q0.m_2
import q0.p_2
import q0.t2_2

import y0.f_2

/**
 * Full-width top bar, 48 high, with [topBarPadding] around its content
 */
internal fun AiChatTopBarHost(topBarPadding: t0_2, scaffoldState: x3_2): (m_2?, Int) -> Unit =
    { composer, changed ->
        if ((changed and 0xb) == 2 && (composer as p_2).B()) {
            // Mask 0xb keeps bits 0, 1 and 3; for example, changed 0b0110 masks to 2 and takes
            // this branch when B() is true.
            composer.P()
        } else {
            val modifier: o_2 = c_2.d(c_2.c(l_2.b, 1.0f), 48f)
            val colorsLocal: t2_2 = r0_2.a
            // The colour argument is read from r0_2.a through m() each time this branch runs.
            e0_2.b(
                modifier, ((composer as p_2).m(colorsLocal) as p0_2).a(), 0L, 0f, topBarPadding,
                f_2.b(composer, 1537312784, AiChatTopBarSlot(scaffoldState)), composer, 199686
            )
        }
    }
