/*
 * Suspends while the given drawer closes and returns once close() completes.
 */
package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.material.DrawerState

private suspend fun closeDrawer(state: DrawerState) {
    state.close()
}
