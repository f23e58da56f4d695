/*
 * A semantics block that sets no properties, so it adds nothing to the node it is applied to.
 */
package com.bellarix.combocleaner.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

internal object DashBoardDeviceInfoEmptySemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(p0: SemanticsPropertyReceiver) {
    }
}
