package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.ui.platform.r2_2
import androidx.compose.ui.platform.s1_2

/**
 * Hides the software keyboard; the given position is not used
 */
internal fun AiChatDragKeyboardHider(keyboardController: r2_2?): (h1.c_2) -> Unit = {
    if (keyboardController != null) {
        (keyboardController as s1_2).a()
    }
}
