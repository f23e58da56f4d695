package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsAiChatTransactionView {
    /**
     * Shared untracked instance; its key must not clash with other lambdas' keys.
     */
    val lambda_1 = composableLambdaInstance(1675303387, false, AiChatTransactionTextLambda)
}
