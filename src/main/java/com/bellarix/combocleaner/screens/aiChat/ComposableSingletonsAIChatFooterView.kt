package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.runtime.Composable

// Each lambda is built once and shared by every composition that uses it.
internal object ComposableSingletonsAIChatFooterView {
    /**
     * One shared instance per lambda, reused on every composition.
     */
    val questionPlaceholder: @Composable () -> Unit = AIChatFooterPlaceholderLambda

    val footerPreview: @Composable () -> Unit = AIChatFooterPreviewLambda
}
