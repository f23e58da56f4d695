package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.runtime.internal.composableLambdaInstance

// Each key identifies its lambda's group in the composition.
internal object ComposableSingletonsAIChatFooterView {
    /**
     * False leaves the lambda untracked, and each key must differ from every other lambda's key.
     */
    val lambda_1 = composableLambdaInstance(597217160, false, AIChatFooterPlaceholderLambda)

    val lambda_2 = composableLambdaInstance(174887466, false, AIChatFooterPreviewLambda)
}
