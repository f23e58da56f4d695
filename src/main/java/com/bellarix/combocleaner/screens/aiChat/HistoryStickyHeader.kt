/*
 * Gives the sticky header for one history chunk: a HistoryGroupHeader with the chunk's title and
 * horizontal padding.
 */
package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.bellarix.combocleaner.entities.aiChat.AiChatHistoryChunk
import com.bellarix.combocleaner.paddingHorizontal

/**
 * Each call returns a new lambda that captures its chunk.
 */
internal fun HistoryStickyHeader(
    chunk: AiChatHistoryChunk
): @Composable (LazyItemScope.() -> Unit) = {
        HistoryGroupHeader(
            modifier = Modifier.padding(paddingHorizontal),
            title = chunk.title
        )
}
