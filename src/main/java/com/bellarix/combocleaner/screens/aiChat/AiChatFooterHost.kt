/*
 * Builds the footer lambda for the AI chat scaffold. It wraps AiChatFooterSlot in a left-to-right
 * layout direction.
 */
package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

import com.bellarix.combocleaner.stations.AiChatStationUiState

/**
 * The state holder is passed on without being read, so the footer reads it only when it composes.
 */
internal fun AiChatFooterHost(uiState: State<AiChatStationUiState>): @Composable () -> Unit =
    {
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Ltr, content = AiChatFooterSlot(uiState)
        )
    }
