package com.bellarix.combocleaner.screens.dialogs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

private const val ANIMATION_TIME = 300

/**
 * Handed to the dialog content, so the content can close the dialog with the exit animation.
 */
class ModalTransitionDialogHelper(private val visibleState: MutableTransitionState<Boolean>) {
    fun triggerAnimatedClose() {
        visibleState.targetState = false
    }
}

/**
 * A full-screen dialog that slides its content in from the bottom and out again on close. The
 * callBack runs once the exit animation has finished.
 */
@Composable
fun ModalTransitionDialog(
    callBack: () -> Unit,
    dismissOnClickOutside: Boolean = true,
    content: @Composable (ModalTransitionDialogHelper) -> Unit
) {
    val visibleState = remember { MutableTransitionState(false).apply { targetState = true } }
    val helper = remember { ModalTransitionDialogHelper(visibleState) }

    if (!visibleState.targetState && visibleState.isIdle) {
        LaunchedEffect(Unit) {
            callBack()
        }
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
            enter = slideInVertically(animationSpec = tween(ANIMATION_TIME)) { it } + fadeIn(tween(ANIMATION_TIME)),
            exit = slideOutVertically(animationSpec = tween(ANIMATION_TIME)) { it } + fadeOut(tween(ANIMATION_TIME))
        ) {
            content(helper)
        }
    }
}
