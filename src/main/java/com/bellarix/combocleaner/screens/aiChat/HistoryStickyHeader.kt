package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.bellarix.combocleaner.entities.aiChat.AiChatHistoryChunk
import com.bellarix.combocleaner.paddingHorizontal

/**
 * Draws one history chunk's title as its group header, with horizontal padding, for a lazy list
 * section.
 */
private class HistoryStickyHeader(
    private val chunk: AiChatHistoryChunk
) :@Composable (LazyItemScope.() -> Unit) {
    @Composable

    override fun invoke(itemScope: LazyItemScope) {
        HistoryGroupHeader(
            modifier = Modifier.padding(paddingHorizontal),
            title = chunk.title
        )
    }

}
