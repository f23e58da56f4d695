/*
 * Keeps a screen's bar, width and content settings in a private MutableStateFlow exposed read-only
 * as uiState. assignFrom copies settings from another model or state, SetMaxWidth stores a width
 * computed from the current screen configuration during composition, and clear resets everything
 * to defaults. Every write replaces the state value, so collectors of uiState see each change.
 */
package com.bellarix.combocleaner.entities.screen_models

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

open class BaseScreenModel {

    private val _uiState: MutableStateFlow<BaseScreenUiState> = MutableStateFlow(BaseScreenUiState())
    val uiState: StateFlow<BaseScreenUiState> = _uiState.asStateFlow()

    /**
     * Reads the other model's current value once, so later changes to that model are not followed.
     */
    fun assignFrom(model: BaseScreenModel, content: (@Composable () -> Unit)?) {
        this.assignFrom(model.uiState.value, content)
    }

    /**
     * Every listed field comes from the given state except content, which comes from the
     * argument; unlisted fields keep their current value.
     */
    open fun assignFrom(state: BaseScreenUiState, content: (@Composable () -> Unit)?) {
        _uiState.update { it.copy(
            topBar = state.topBar,
            topText = state.topText,
            topBarBackAction = state.topBarBackAction,
            topBarStartOverAction = state.topBarStartOverAction,
            topBarStartOverTitleResId = state.topBarStartOverTitleResId,
            width = state.width,
            content = content,
            bottomBar = state.bottomBar,
            bottomBarDivider = state.bottomBarDivider,
            bottomBarInfoText = state.bottomBarInfoText,
            bottomBarButtonText = state.bottomBarButtonText,
            bottomBarButtonEnabled = state.bottomBarButtonEnabled,
            bottomBarButtonAction = state.bottomBarButtonAction,
            bottomBarContent = state.bottomBarContent
        ) }
    }

    @Composable
    fun SetMaxWidth(maxWidth: Dp) {
        // This runs inside composition, so it writes the width on each recomposition; an equal
        // value does not emit again because StateFlow skips equal values.
        var currentWidth = calculateMaxWidth(maxWidth)
        _uiState.update { it.copy(width = currentWidth) }
    }

    @Composable
    fun calculateMaxWidth(width: Dp): Dp {
        val configuration = LocalConfiguration.current
        // Example: a 411dp-wide screen with a 600dp maximum gives 411dp, and with a 360dp maximum
        // gives 360dp.
        val screenWidth = configuration.screenWidthDp.dp

        // The screen width, if it is at least 1dp and not wider than the given maximum.
        val desiredWidth: Dp = screenWidth.takeIf { it in 1.dp..width } ?: width

        return desiredWidth
    }

    fun clear() {
        _uiState.value = BaseScreenUiState()
    }
}
