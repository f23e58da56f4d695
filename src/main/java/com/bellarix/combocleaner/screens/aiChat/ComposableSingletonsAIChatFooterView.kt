package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.runtime.Composable

// Each lambda is built once and shared by every composition that uses it.
internal object ComposableSingletonsAIChatFooterView {
    /**
     * One shared instance per lambda, reused on every composition.
     */
    val lambda_1: @Composable () -> Unit = AIChatFooterPlaceholderLambda

    val lambda_2: @Composable () -> Unit = AIChatFooterPreviewLambda
}
