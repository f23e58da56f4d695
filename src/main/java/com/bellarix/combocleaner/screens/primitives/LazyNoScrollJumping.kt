package com.bellarix.combocleaner.screens.primitives

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * A LazyColumn whose view stays on the same first visible item when items before it are removed
 * (e.g. deleted photos): lazy lists keep their position by item key, so every item given here must
 * have a stable key.
 */
@Composable
fun LazyColumnNoScrollJumping(
    modifier: Modifier = Modifier,
    state: LazyListState,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: LazyListScope.() -> Unit
) {
    LazyColumn(
        modifier = modifier,
        state = state,
        horizontalAlignment = horizontalAlignment,
        content = content
    )
}

/**
 * The grid counterpart of LazyColumnNoScrollJumping; items need stable keys as well.
 */
@Composable
fun LazyVerticalGridNoScrollJumping(
    columns: GridCells,
    modifier: Modifier = Modifier,
    state: LazyGridState,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    content: LazyGridScope.() -> Unit
) {
    LazyVerticalGrid(
        columns = columns,
        modifier = modifier,
        state = state,
        verticalArrangement = verticalArrangement,
        horizontalArrangement = horizontalArrangement,
        content = content
    )
}
