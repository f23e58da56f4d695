/*
 * A semantics block that changes nothing, so applying it adds no accessibility properties.
 */
package com.bellarix.combocleaner.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

internal object SettingTextSemanticsBlock : (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // No semantics properties are set
    }
}
