/*
 * Keeps the exit screen's icon and two text lines in a StateFlow and adapts the shared screen
 * state for this screen; reset clears the base model and restores a default exit state.
 */
package com.bellarix.combocleaner.entities.screen_models

import androidx.compose.runtime.Composable
import com.bellarix.combocleaner.utils.Run
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ExitScreenModel:BaseScreenModel() {

    private val _uiState = MutableStateFlow(ExitScreenUiState())

    val exitUiState: StateFlow<ExitScreenUiState> = _uiState.asStateFlow()

    fun assignFrom(state: ExitScreenUiState) {
        // Only the icon and the two text lines are copied onto the current value, so every other
        // field keeps its value.
        _uiState.update {
            it.copy(
                icon = state.icon,
                firstLineText = state.firstLineText,
                secondLineText = state.secondLineText
            )
        }
    }

    override fun assignFrom(state: BaseScreenUiState, content: (@Composable () -> Unit)?) {
        state.topBarBackAction = {
            Run.launch {
                // The action is read when back is pressed, so a later change to
                // bottomBarButtonAction on this state still takes effect.
                state.bottomBarButtonAction.invoke()
            }
        }
        state.bottomBarDivider = false
        super.assignFrom(state, content)
    }

    fun reset() {
        clear()
        _uiState.value = ExitScreenUiState()
    }

}
