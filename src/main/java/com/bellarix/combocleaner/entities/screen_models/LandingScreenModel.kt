/*
 * Exposes landing-screen content through a read-only state flow alongside the base screen state;
 * callers fill it with the typed assignFrom and restore defaults with reset.
 */
package com.bellarix.combocleaner.entities.screen_models

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import androidx.compose.runtime.Composable

class LandingScreenModel : BaseScreenModel() {
    private val _uiState = MutableStateFlow(LandingScreenUiState())
    val landingUiState = _uiState.asStateFlow()

    override fun assignFrom(
        state: BaseScreenUiState,
        content: (@Composable () -> Unit)?,
    ) {
        // This changes the caller's own state object, so the divider stays off for the caller as
        // well.
        state.bottomBarDivider = false
        super.assignFrom(state, content)
    }

    fun assignFrom(state: LandingScreenUiState) {
        // All four fields are copied, so the new value equals the given state.
        _uiState.update {
            it.copy(
                icon = state.icon,
                title = state.title,
                description = state.description,
                contentBottomSpacing = state.contentBottomSpacing,
            )
        }
    }

    fun reset() {
        super.clear()
        _uiState.value = LandingScreenUiState()
    }
}
