/*
 * Semantics block for the first results item; sets no properties.
 */
package com.bellarix.combocleaner.screens.media

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

val MediaResultsFirstItemSemantics: SemanticsPropertyReceiver.() -> Unit = { }
