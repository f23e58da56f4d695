/*
 * Holds progress-screen content in a state flow read through progressUiState; it is filled from a
 * state or from another model's current snapshot, and reset restores the defaults.
 */
package com.bellarix.combocleaner.entities.screen_models

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import androidx.compose.runtime.Composable

class ProgressScreenModel : BaseScreenModel() {
    private val _uiState = MutableStateFlow(ProgressScreenUiState())
    val progressUiState = _uiState.asStateFlow()

    override fun assignFrom(
        state: BaseScreenUiState,
        content: (@Composable () -> Unit)?,
    ) {
        // This changes the passed object itself, so the divider stays off for the caller too.
        state.bottomBarDivider = false
        super.assignFrom(state, content)
    }

    fun assignFrom(
        model: ProgressScreenModel,
    ) {
        // Only the other model's current value is taken; later changes to that model are not
        // followed.
        assignFrom(model.progressUiState.value)
    }

    fun assignFrom(
        state: ProgressScreenUiState
    ) {
        _uiState.update {
            it.copy(
                progress = state.progress,
                title = state.title,
                actionName = state.actionName,
                actionDetails = state.actionDetails,
            )
        }
    }

    fun reset() {
        super.clear()
        _uiState.value = ProgressScreenUiState()
    }
}
