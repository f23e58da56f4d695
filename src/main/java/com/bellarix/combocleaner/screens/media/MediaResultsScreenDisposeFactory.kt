/*
 * DisposableEffect body that does no setup; only returns MediaResultsScreenDisposeEffect for
 * cleanup.
 */
package com.bellarix.combocleaner.screens.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

val MediaResultsScreenDisposeFactory: DisposableEffectScope.() -> DisposableEffectResult = {
    MediaResultsScreenDisposeEffect()
}
