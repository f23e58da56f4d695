/*
 * Composes AIChatFooter with a plain Modifier and an AiChatConversation built from true; that
 * conversation is rebuilt on each recomposition.
 */
package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.bellarix.combocleaner.entities.aiChat.AiChatConversation

internal val AIChatFooterPreviewLambda: @Composable () -> Unit = {
        AIChatFooter(modifier = Modifier, aiChatConversation = AiChatConversation(true))
}
