package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.bellarix.combocleaner.paddingSlimVal
import com.bellarix.combocleaner.stations.AiChatStationUiState

/**
 * Main content layout of the AI Chat screen.
 */
internal fun AiChatMainColumn(it: PaddingValues, uiState: State<AiChatStationUiState>): @Composable () -> Unit =
    {
        val modifierCompanion = Modifier
        // This uses the same column setup as AiChatHistoryColumn, except that no width
        // modifier is applied.
        Column(modifierCompanion) {
            Divider()
            AiChatHeader(
                modifierCompanion.padding(bottom = paddingSlimVal)
            )
            // The content is padded by it, the PaddingValues given to AiChatMainSlot, and shows
            // the active conversation from uiState.
            AiChatScreenContent(
                modifierCompanion.padding(it),
                uiState.value.active
            )
        }
    }
