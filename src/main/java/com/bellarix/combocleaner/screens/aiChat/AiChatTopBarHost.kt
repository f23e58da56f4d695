package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ScaffoldState
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Full-width top bar, 48 high, with [topBarPadding] around its content
 */
internal fun AiChatTopBarHost(topBarPadding: PaddingValues, scaffoldState: ScaffoldState): @Composable () -> Unit =
    {
        val modifier: Modifier = Modifier.fillMaxWidth(1.0f).height(48.dp)
        // The colour argument is read from MaterialTheme.colors each time this runs.
        TopAppBar(
            modifier = modifier, backgroundColor = MaterialTheme.colors.background, elevation = 0.dp,
            contentPadding = topBarPadding,
            content = AiChatTopBarSlot(scaffoldState)
        )
    }
