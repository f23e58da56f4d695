package com.bellarix.combocleaner.screens

import b0.a1_2
import q0.m_2
import q0.p_2

private class ScaffoldTopBarAction(
    private val premium: Boolean,
    private val dirty: Int,
) : (a1_2, m_2?, Int) -> Unit {
    override fun invoke(topAppBar: a1_2, composer: m_2?, unchanged: Int) {
        // Bit 0x10 must be set and bits 0x01 and 0x40 clear.
        if ((unchanged and 0x51) == 0x10 && (composer as p_2).B()) {
            composer.P()
        } else {
            // For example, dirty 48 gives 48 shr 3 = 6, and 6 and 14 = 6.
            TopBarContent(premium, composer, dirty shr 3 and 14)
        }
    }
}
