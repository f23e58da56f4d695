package com.bellarix.combocleaner.screens

import b0.a1_2

import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.Language

import l0.i7_2

import q0.m_2
import q0.p_2

import x8.d_2

internal class LanguageItemText(
    private val language: Language
) : (a1_2, m_2?, Int) -> Unit {

    override fun invoke(columnScope: a1_2, composer: m_2?, i: Int) {
        // Skipping is only considered when these flag bits match. Otherwise the text is always
        // emitted.
        if ((i and 0x51) == 0x10) {
            val composerImpl = composer as p_2
            if (composerImpl.B()) {
                composerImpl.P()
                return
            }
        }
        i7_2.b(
            d_2.b0(composer, Language.textMap[language] ?: R.string.System),
            null, 0L, 0L, null, null, null, 0L,
            null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070
        )
    }
}
