package com.bellarix.combocleaner.screens.aiChat

import b0.j_2
import b0.t0_2
import b0.x_2

import c1.a_2
import c1.l_2

import com.bellarix.combocleaner.PaddingSlimVal
import com.bellarix.combocleaner.entities.aiChat.AiChatConversation

import q0.d_2
import q0.h1_2
import q0.m_2
import q0.p_2
import q0.q_2
import q0.s2
import q0.y1

import v1.k0_2
import v1.x0_2

import x1.h_2
import x1.i
import x1.n_2

/**
 * Main content layout of the AI Chat screen.
 */
internal fun AiChatMainColumn(it: t0_2, uiState: s2): (m_2?, Int) -> Unit =
    { composer, changed ->
        if ((changed and 0xb) == 2 && (composer as p_2).B()) {
            composer.P()
        } else {
            val composerImpl = composer as p_2
            composerImpl.U(-483455358)
            val modifierCompanion = l_2.b
            // This uses the same column setup as AiChatHistoryColumn, except that no width
            // modifier is applied.
            val measurePolicy: k0_2 = x_2.a(j_2.c, a_2.A, composerImpl)
            composerImpl.U(-1323940314)
            val compositeKeyHash = composerImpl.P
            val localMap: h1_2 = composerImpl.p()
            val constructor: n_2 = i.b
            val skippableUpdate: y0.a_2 = x0_2.j(modifierCompanion)
            if (composerImpl.a !is d_2) {
                q_2.E()
            }
            composerImpl.X()
            if (composerImpl.O) {
                composerImpl.o(constructor)
            } else {
                composerImpl.j0()
            }
            q_2.Q(measurePolicy, i.f, composerImpl)
            q_2.Q(localMap, i.e, composerImpl)
            val setCompositeKeyHash: h_2 = i.i
            // The hash setter runs only on the O path or when K() no longer matches the hash read
            // from P.
            if (composerImpl.O || composerImpl.K() != compositeKeyHash) {
                i3.a_2.x(compositeKeyHash, composerImpl, compositeKeyHash, setCompositeKeyHash)
            }
            i3.a_2.y(0, skippableUpdate, y1(composerImpl), composerImpl, 2058660585)
            x8.l_2.b(null, 0L, 0.0f, 0.0f, composerImpl, 0, 15)
            // PaddingSlimVal goes in the fourth padding position; the three zeros and the 7 are
            // passed unchanged.
            AiChatHeader(
                androidx.compose.foundation.layout.a_2.n(modifierCompanion, 0.0f, 0.0f, 0.0f, PaddingSlimVal, 7),
                composerImpl, 0, 0
            )
            // The content is padded by it, the t0_2 given to AiChatMainSlot, and shows the active
            // conversation from uiState.
            AiChatScreenContent(
                androidx.compose.foundation.layout.a_2.i(modifierCompanion, it),
                `AiChatScreen$lambda$1`(uiState).active,
                composerImpl,
                AiChatConversation.`$stable` shl 3,
                0
            )
            // This ends the column and must stay after the last child call.
            i3.a_2.B(composerImpl, false, true, false, false)
        }
    }
