package com.bellarix.combocleaner.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * The top bar slot of the dashboard scaffold.
 */
internal fun ScaffoldTopBarAction(
    premium: Boolean,
): @Composable RowScope.() -> Unit = {
    TopBarContent(premium)
}
