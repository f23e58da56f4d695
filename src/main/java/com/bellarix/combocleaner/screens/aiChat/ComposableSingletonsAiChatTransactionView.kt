package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.runtime.Composable

internal object ComposableSingletonsAiChatTransactionView {
    /**
     * Shared instance, reused on every composition.
     */
    val lambda_1: @Composable () -> Unit = AiChatTransactionTextLambda
}
