package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsAiChatScreenView {
    /**
     * One shared instance, untracked and reused on every composition.
     */
    val lambda_1 = composableLambdaInstance(111785713, false, AiChatScreenItemLambda)
}
