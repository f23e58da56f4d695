package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Hides the software keyboard; the given position is not used
 */
internal fun AiChatDragKeyboardHider(keyboardController: SoftwareKeyboardController?): (Offset) -> Unit = {
    if (keyboardController != null) {
        keyboardController.hide()
    }
}
