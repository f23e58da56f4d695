/*
 * Wraps AIChatFooter in a composable lambda that takes the station state's active value.
 */
package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.bellarix.combocleaner.stations.AiChatStationUiState

/**
 * uiState.value is read inside the lambda, so each recomposition sees the current value.
 */
internal fun AiChatFooterSlot(uiState: State<AiChatStationUiState>): @Composable () -> Unit =
    {
        AIChatFooter(
            Modifier,
            uiState.value.active
        )
    }
