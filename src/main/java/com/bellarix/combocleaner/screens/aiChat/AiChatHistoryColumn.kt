package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.foundation.layout.c_2

import b0.j_2
import b0.x_2

import c1.a_2
import c1.l_2
import c1.o_2

import l0.x3_2

import q0.d_2
import q0.h1_2
import q0.m_2
import q0.p_2
import q0.q_2
import q0.y1

import v1.k0_2
import v1.x0_2

import x1.h_2
import x1.i
import x1.n_2

/**
 * Full-width column holding the history view
 */
internal fun AiChatHistoryColumn(scaffoldState: x3_2): (m_2?, Int) -> Unit =
    { composer, changed ->
        if ((changed and 0xb) == 2 && (composer as p_2).B()) {
            composer.P()
        } else {
            val modifierCompanion = l_2.b
            val modifier: o_2 = c_2.c(modifierCompanion, 1.0f)
            val composerImpl = composer as p_2
            composerImpl.U(-483455358)
            val measurePolicy: k0_2 = x_2.a(j_2.c, a_2.A, composerImpl)
            composerImpl.U(-1323940314)
            val compositeKeyHash = composerImpl.P
            val localMap: h1_2 = composerImpl.p()
            val constructor: n_2 = i.b
            val skippableUpdate: y0.a_2 = x0_2.j(modifier)
            // If composerImpl.a is not a d_2, q_2.E() is called before anything is emitted.
            if (composerImpl.a !is d_2) {
                q_2.E()
            }
            composerImpl.X()
            // When O is true, a node is built from i.b; otherwise j0() is called instead.
            if (composerImpl.O) {
                composerImpl.o(constructor)
            } else {
                composerImpl.j0()
            }
            // The measure policy is written before the local map, both through q_2.Q.
            q_2.Q(measurePolicy, i.f, composerImpl)
            q_2.Q(localMap, i.e, composerImpl)
            val setCompositeKeyHash: h_2 = i.i
            // The hash setter runs only when O is true or K() differs from the hash read from P
            // above.
            if (composerImpl.O || composerImpl.K() != compositeKeyHash) {
                i3.a_2.x(compositeKeyHash, composerImpl, compositeKeyHash, setCompositeKeyHash)
            }
            i3.a_2.y(0, skippableUpdate, y1(composerImpl), composerImpl, 2058660585)
            // HistoryView gets the bare companion; the full-width modifier belongs to the
            // enclosing column.
            HistoryView(modifierCompanion, scaffoldState.a, composerImpl, 6, 0)
            i3.a_2.B(composerImpl, false, true, false, false)
        }
    }
