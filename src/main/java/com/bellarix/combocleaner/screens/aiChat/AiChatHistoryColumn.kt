/*
 * Returns a composable lambda that lays out HistoryView in a column.
 */
package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Full-width column holding the history view
 */
internal fun AiChatHistoryColumn(scaffoldState: ScaffoldState): @Composable () -> Unit =
    {
        val modifierCompanion = Modifier
        val modifier: Modifier = modifierCompanion.fillMaxWidth(1.0f)
        Column(modifier) {
            // HistoryView gets the bare Modifier rather than the full-width one. It also gets the
            // scaffold's drawer state.
            HistoryView(modifierCompanion, scaffoldState.drawerState)
        }
    }
