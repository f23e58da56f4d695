/*
 * Builds the scaffold's main content lambda. It takes the scaffold's inner padding and shows
 * AiChatMainColumn in a left-to-right layout direction.
 */
package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

import com.bellarix.combocleaner.stations.AiChatStationUiState

/**
 * The padding received here goes to AiChatMainColumn, which applies it only to the conversation
 * content.
 */
internal fun AiChatMainSlot(uiState: State<AiChatStationUiState>): @Composable (PaddingValues) -> Unit =
    { it ->
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Ltr, content = AiChatMainColumn(it, uiState)
        )
    }
