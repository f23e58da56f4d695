/*
 * Reports whether the soft keyboard looks open, using a global layout listener on the current
 * view. The listener is added when the composable enters composition and removed on dispose. It
 * writes Opened or Closed into a remembered State, which reads Closed until the first layout pass.
 */
package com.bellarix.combocleaner.screens.primitives

import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

@Composable
fun keyboardAsState(): State<Keyboard> {
    val keyboardState = remember { mutableStateOf(Keyboard.Closed) }
    val view = LocalView.current
    DisposableEffect(view) {
        val onGlobalListener = ViewTreeObserver.OnGlobalLayoutListener {
            val rect = Rect()
            view.getWindowVisibleDisplayFrame(rect)
            val screenHeight = view.rootView.height
            // This is the window height hidden below the visible frame: with a 2000 px root and a
            // visible bottom of 1200, it gives 800, which is over 300, so the state becomes
            // Opened.
            val keypadHeight = screenHeight - rect.bottom
            // The keyboard counts as open once it covers more than 15% of the root view
            keyboardState.value = if (keypadHeight > screenHeight * 0.15) {
                Keyboard.Opened
            } else {
                Keyboard.Closed
            }
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(onGlobalListener)

        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalListener)
        }
    }

    return keyboardState
}
