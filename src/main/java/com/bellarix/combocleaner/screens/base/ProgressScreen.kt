/*
 * Draws a progress screen. ProgressScreen copies a ProgressScreenModel into a new BaseScreenModel,
 * gives it ProgressScreenContent as its content, and lets BaseScreen draw the frame around it.
 * ProgressScreenContent reads two states from that one model. The base UI state supplies the
 * column width and an optional trailing composable, and the progress UI state supplies the title,
 * progress value and action name. Both are collected as Compose state, so a change to either one
 * redraws the column. The previews build the same chain by hand with fixed values.
 */
package com.bellarix.combocleaner.screens.base

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import com.bellarix.combocleaner.canvases.CircularProgress
import com.bellarix.combocleaner.entities.screen_models.BaseScreenModel
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.entities.screen_models.ProgressScreenModel
import com.bellarix.combocleaner.entities.screen_models.ProgressScreenUiState
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.paddingNoAll
import com.bellarix.combocleaner.paddingNoBottom
import com.bellarix.combocleaner.paddingNoVertical
import com.bellarix.combocleaner.screens.primitives.CcText

@Composable
fun ProgressScreen(screenModel: ProgressScreenModel) {
    // A new model is built on each call and then filled from screenModel. The content lambda
    // passes the same screenModel, so the frame and the body read the same states.
    val baseScreenModel = BaseScreenModel()
    baseScreenModel.assignFrom(
        screenModel,
        content = {
            ProgressScreenContent(screenModel)
        }
    )
    BaseScreen(baseScreenModel)
}

@Composable
fun ProgressScreenContent(model: ProgressScreenModel) {
    val baseScreenState = model.uiState.collectAsState()
    val progressScreenState = model.progressUiState.collectAsState()

    Column(
        modifier = Modifier
            .width(baseScreenState.value.width)
            .padding(paddingNoAll),
        verticalArrangement = Arrangement.Center
    ) {
        // The top spacer (weight 1) and the bottom spacer (weight 2) share the leftover height
        // with the optional 0.5 spacers. With a title and an action name both shown, the weights
        // total 4, so the top gets a quarter and the bottom gets half. With neither shown, the
        // split is a third and two thirds.
        Spacer(modifier = Modifier.weight(1f))
        // An empty title drops both the text and its 0.5 spacer, so the indicator sits higher in
        // the column.
        if (progressScreenState.value.title != "" ) {
            CcText(
                text = progressScreenState.value.title,
                type = TextType.PRIMARY_24_400,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(paddingNoBottom)
            )
            Spacer(modifier = Modifier.weight(0.5f))
        }
        // Size of the circular progress indicator
        val size by remember { mutableFloatStateOf(250f) }
        Row(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(paddingNoVertical)
        ) {
            // The progress value is passed straight from the progress state. The size stays 250
            // because nothing writes to it.
            CircularProgress(
                progressScreenState.value.progress,
                size
            )
        }
        // The spacer sits inside this check, so an empty action name also removes the gap below
        // the indicator. A long name wraps to at most three lines.
        if (progressScreenState.value.actionName != "") {
            Spacer(modifier = Modifier.weight(0.5f))
            CcText(
                text = progressScreenState.value.actionName,
                type = TextType.SECONDARY_20_400,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(paddingNoBottom),
                maxLines = 3
            )
        }
        Spacer(modifier = Modifier.weight(2f))
        // This is the composable held in the base UI state, not the content given to BaseScreen.
        // It is drawn last, below the weight 2 spacer, and null leaves that spot empty.
        if (baseScreenState.value.content != null)
            baseScreenState.value.content?.invoke()
    }
}

@Composable
@Preview
private fun ProgressScreenPreview() {
    val baseScreenModel = BaseScreenModel()
    val progressScreenModel = ProgressScreenModel()
    // This preview sets both texts, so all four spacers are laid out. The second assignFrom passes
    // null as its content argument.
    progressScreenModel.assignFrom(
        state = ProgressScreenUiState(
            progress = 0.3,
            title = "Scanning...",
            actionName = "Finding junk files..."
        )
    )
    progressScreenModel.assignFrom(
        BaseScreenUiState(
            topBar = false
        ),
        null
    )
    baseScreenModel.assignFrom(
        progressScreenModel,
        content = {
            ProgressScreenContent(progressScreenModel)
        }
    )
    BaseScreen(baseScreenModel)
}

@Composable
@Preview
private fun ProgressScreenPreview2() {
    val baseScreenModel = BaseScreenModel()
    val progressScreenModel = ProgressScreenModel()
    // This is the same setup with an empty action name, which shows the layout without the lower
    // text and its spacer.
    progressScreenModel.assignFrom(
        state = ProgressScreenUiState(
            progress = 0.3,
            title = "Scanning...",
            actionName = ""
        )
    )
    progressScreenModel.assignFrom(
        BaseScreenUiState(
            topBar = false
        ),
        null
    )
    baseScreenModel.assignFrom(
        progressScreenModel,
        content = {
            ProgressScreenContent(progressScreenModel)
        }
    )
    BaseScreen(baseScreenModel)
}

@Composable
@Preview
private fun ProgressScreenPreview3() {
    val baseScreenModel = BaseScreenModel()
    val progressScreenModel = ProgressScreenModel()
    progressScreenModel.assignFrom(
        state = ProgressScreenUiState(
            progress = 0.3,
            title = "Scanning...",
            actionName = ""
        )
    )
    // This passes a Text as the content argument, so the bottom of the column has something to
    // draw below the spacer.
    progressScreenModel.assignFrom(
        BaseScreenUiState(
            topBar = false
        ),
        { Text(text = "Mamma mia") }
    )
    baseScreenModel.assignFrom(
        progressScreenModel,
        content = {
            ProgressScreenContent(progressScreenModel)
        }
    )
    BaseScreen(baseScreenModel)
}
