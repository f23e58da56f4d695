package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.runtime.Composable

internal object ComposableSingletonsAiChatTransactionView {
    /**
     * Shared instance, reused on every composition.
     */
    val youLabel: @Composable () -> Unit = AiChatTransactionTextLambda
}
