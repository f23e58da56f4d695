package com.bellarix.combocleaner.screens

import c2.v_2

/**
 * Stateless object, so one instance serves every call.
 */
internal object SettingTextSemanticsBlock : (v_2) -> Unit {

    override fun invoke(semantics: v_2) {
        // No semantics properties are set
    }
}
