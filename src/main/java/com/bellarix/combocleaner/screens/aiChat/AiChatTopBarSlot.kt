package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The composable slot for the top bar
 */
internal fun AiChatTopBarSlot(scaffoldState: ScaffoldState): @Composable RowScope.() -> Unit =
    {
        AiChatTopBar(Modifier, scaffoldState.drawerState)
    }
