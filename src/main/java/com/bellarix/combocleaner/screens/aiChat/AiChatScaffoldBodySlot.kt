package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/**
 * Scaffold slot showing the history column, laid out left to right
 */
internal fun AiChatScaffoldBodySlot(scaffoldState: ScaffoldState): @Composable ColumnScope.() -> Unit =
    {
        // Ltr is forced for the history column as well.
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Ltr, content = AiChatHistoryColumn(scaffoldState)
        )
    }
