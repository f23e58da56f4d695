/*
 * Builds a modifier that lets a parent turn off nested scrolling for its child. When disabled, the
 * pre-scroll hook consumes the whole delta before the child sees it; when enabled, it consumes
 * none. Post-scroll and post-fling always consume nothing.
 */
package com.bellarix.combocleaner.screens.primitives

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.Velocity

/**
 * The flag is captured when the connection object is created, so a new value takes effect only
 * through a new modifier.
 */
fun Modifier.scrollEnabled(enabled: Boolean): Modifier = this.nestedScroll(object : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        return if (enabled) Offset.Zero else available // Block all scrolls if disabled
    }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        return Offset.Zero // Ignore post-scroll
    }

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        return Velocity.Zero // Ignore post-fling
    }
})
