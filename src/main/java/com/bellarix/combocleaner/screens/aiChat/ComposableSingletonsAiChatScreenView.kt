package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAiChatScreenView {
    /**
     * One shared instance, reused on every composition.
     */
    val greetingItem: @Composable LazyItemScope.() -> Unit = AiChatScreenItemLambda
}
