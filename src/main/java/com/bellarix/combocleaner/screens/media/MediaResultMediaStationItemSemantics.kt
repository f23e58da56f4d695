/*
 * Semantics block for media station result items; sets no properties.
 */
package com.bellarix.combocleaner.screens.media

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

val MediaResultMediaStationItemSemantics: SemanticsPropertyReceiver.() -> Unit = { }
