package com.bellarix.combocleaner.screens.dialogs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Lets the dialog's content close it with the exit animation.
 */
class ModalTransitionDialogHelper(private val visibleState: MutableTransitionState<Boolean>) {
    fun triggerAnimatedClose() {
        visibleState.targetState = false
    }
}

/**
 * A full-screen dialog that slides in, and slides out before callBack runs. Back and (if allowed)
 * a tap outside close it the same animated way.
 */
@Composable
fun ModalTransitionDialog(
    callBack: () -> Unit,
    dismissOnClickOutside: Boolean = true,
    content: @Composable (ModalTransitionDialogHelper) -> Unit
) {
    val visibleState = remember { MutableTransitionState(false).apply { targetState = true } }
    val helper = remember { ModalTransitionDialogHelper(visibleState) }

    // Once the exit animation has finished, the owner is told the dialog is closed.
    LaunchedEffect(visibleState.currentState, visibleState.isIdle) {
        if (visibleState.isIdle && !visibleState.currentState && !visibleState.targetState) callBack()
    }

    Dialog(
        onDismissRequest = { helper.triggerAnimatedClose() },
        properties = DialogProperties(
            dismissOnClickOutside = dismissOnClickOutside,
            usePlatformDefaultWidth = false
        )
    ) {
        AnimatedVisibility(
            visibleState = visibleState,
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut()
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                content(helper)
            }
        }
    }
}
