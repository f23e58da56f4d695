package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/**
 * Lays out the top bar left to right
 */
fun AiChatScaffoldContent(topBarPadding: PaddingValues, scaffoldState: ScaffoldState): @Composable () -> Unit =
    {
        // Ltr is fixed here, so the top bar lays out left to right even under a right-to-left
        // locale.
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Ltr, content = AiChatTopBarHost(topBarPadding, scaffoldState)
        )
    }
