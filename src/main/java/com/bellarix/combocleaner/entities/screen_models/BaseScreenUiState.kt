/*
 * Keeps the settings for one screen's top bar, body and bottom bar as a data class of mutable
 * vars, so a caller can change a state in place before passing it on.
 */
package com.bellarix.combocleaner.entities.screen_models

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bellarix.combocleaner.R

data class BaseScreenUiState(
    var topBar: Boolean = true,
    var topText: String = "",
    var topBarBackAction: (() -> Unit)? = null,
    var topBarStartOverAction: (() -> Unit)? = null,
    var topBarStartOverTitleResId: Int = R.string.StartOver,
    var width: Dp = 400.dp,
    var content: (@Composable () -> Unit)? = null,

    var bottomBar: Boolean = true,
    var bottomBarDivider: Boolean = true,
    var bottomBarInfoText: String = "",

    var bottomBarButtonText: String = "",
    var bottomBarButtonEnabled: Boolean = true,
    var bottomBarButtonAction: () -> Unit = {},

    var bottomBarContent: @Composable () -> Unit = {},
)
