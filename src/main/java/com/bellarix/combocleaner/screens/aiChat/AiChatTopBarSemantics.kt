/*
 * Marks the receiving semantics node as a heading for accessibility services; because it is an
 * object, one instance serves every use.
 */
package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

private object AiChatTopBarSemantics: (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(
        receiver: SemanticsPropertyReceiver
    ) {
        receiver[SemanticsProperties.Heading] = Unit
    }

}
