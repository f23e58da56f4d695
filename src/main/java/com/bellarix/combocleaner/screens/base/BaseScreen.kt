/*
 * Builds a shared Compose screen frame: a Scaffold whose top bar, content area and bottom bar are
 * each drawn from the uiState flow of one BaseScreenModel. Each of the three parts collects that
 * flow on its own, so it recomposes whenever the model emits new state. The top bar goes back
 * through either a custom action or the activity, and can show a start-over link. The content area
 * draws the content lambda from the state. The bottom bar animates in and out and stacks info
 * text, custom content and a filled button.
 */
package com.bellarix.combocleaner.screens.base

import android.annotation.SuppressLint

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.paddingHorizontal
import com.bellarix.combocleaner.paddingHorizontalVal
import com.bellarix.combocleaner.paddingNoAll
import com.bellarix.combocleaner.paddingNoBottom
import com.bellarix.combocleaner.paddingSlimVal
import com.bellarix.combocleaner.entities.screen_models.BaseScreenModel
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.enums.ButtonType
import com.bellarix.combocleaner.enums.CcOrientation
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.screens.primitives.ButtonModel
import com.bellarix.combocleaner.screens.primitives.CcButton
import com.bellarix.combocleaner.screens.primitives.CcRow
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.utils.DrawableResolver
import com.bellarix.combocleaner.utils.Run

/**
 * Scaffold passes its inner padding to the content slot, and BaseScreenContent applies it so the
 * content is not drawn under the bars.
 */
@Composable
fun BaseScreen(screenModel: BaseScreenModel) {
    Scaffold(
        topBar = { BaseScreenTopBar(screenModel) },
        bottomBar = { BaseScreenBottomBar(screenModel) },
        content = { BaseScreenContent(screenModel, it) }
    )
}

//noinspection UseCompatLoadingForDrawables
@SuppressLint("UseCompatLoadingForDrawables")
@Composable
private fun BaseScreenTopBar(screenModel: BaseScreenModel) {
    // The app-wide state from MainActivity is read only for its orientation: landscape gets 20dp
    // horizontal padding, and any other orientation gets paddingNoAll.
    val mainUiState by MainActivity.mainActivityUiState.collectAsState()
    val uiState by screenModel.uiState.collectAsState()

    // Guards against navigating back more than once
    var topBarPressed by remember { mutableStateOf(false) }
    // When topBar is false, the top bar draws nothing.
    if (uiState.topBar) {
        Row(
            modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(onClickLabel = "Return") {
                    // A custom back action wins over default navigation and runs on every tap,
                    // because it bypasses the topBarPressed guard.
                    if (uiState.topBarBackAction != null) {
                        uiState.topBarBackAction?.invoke()
                    } else {
                        // The flag is never reset here, so only the first tap calls navigateBack
                        // while this bar stays in composition. Later taps do nothing. If
                        // DemoApp.activity is null, the flag is still set and no navigation
                        // happens.
                        if (!topBarPressed) {
                            topBarPressed = true
                            DemoApp.activity?.navigateBack()
                        }
                    }
                }
                .padding(
                    if (mainUiState.orientation == CcOrientation.LANDSCAPE) PaddingValues(horizontal = 20.dp) else paddingNoAll,
                ),

            verticalAlignment = Alignment.CenterVertically
        ) {
            // The whole row handles clicks for going back, so the arrow below has no click handler
            // of its own.
            CcRow({
                Row(
                    modifier = Modifier.padding(paddingNoAll)
                ) {
                    // The painter's contentDescription is null because the "Return" label is set
                    // through semantics instead.
                    Image(
                        painter = painterResource(DrawableResolver.getDrawable(R.drawable.ic_arow_back)),
                        contentDescription = null,
                        modifier = Modifier
                            .height(21.dp)
                            .align(Alignment.CenterVertically)
                            .padding(start = paddingHorizontalVal, end = paddingSlimVal)
                            .semantics { contentDescription = "Return" }
                    )
                }
                // The link needs both a non-null action and a positive string resource id. For
                // example, an id of 0 hides the link even when an action is set, because
                // stringResource needs a valid id.
                if (uiState.topBarStartOverAction != null && uiState.topBarStartOverTitleResId > 0) {
                    // This inner clickable takes the tap first, so tapping the link runs
                    // start-over and does not also trigger the row's back handler.
                    Box(
                        modifier = Modifier
                            .height(48.dp)
                            .clickable(onClickLabel = stringResource(uiState.topBarStartOverTitleResId)) { uiState.topBarStartOverAction?.invoke() }
                            .padding(paddingHorizontal),
                        contentAlignment = Alignment.Center
                    ) {
                        CcText(
                            text = stringResource(uiState.topBarStartOverTitleResId),
                            type = TextType.LINK_13_400,
                            maxLines = 1
                        )
                    }
                }
            }, true)
        }
    }

}

@Composable
private fun BaseScreenContent(screenModel: BaseScreenModel, paddingValues: PaddingValues) {
    // Collects the state separately from the bars, so a content change does not depend on them
    // recomposing.
    val uiState by screenModel.uiState.collectAsState()
    Box(
        modifier = Modifier.fillMaxSize().padding(paddingValues),
        contentAlignment = Alignment.Center
    ) {

        // A null content lambda leaves the padded, full-size box empty.
        uiState.content?.invoke()
    }
}

@Composable
private fun BaseScreenBottomBar(screenModel: BaseScreenModel) {

    val uiState by screenModel.uiState.collectAsState()

    // The bar expands up from its bottom edge when bottomBar becomes true, and shrinks back toward
    // that edge when it becomes false.
    AnimatedVisibility(
        visible = uiState.bottomBar,
        enter = expandVertically(expandFrom = Alignment.Bottom),
        exit = shrinkVertically(shrinkTowards = Alignment.Bottom),
    ) {
        if (uiState.bottomBarDivider) {
            Divider()
        }
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Inner column width comes from the model's calculateMaxWidth with a 700dp argument
            // and is centred inside the full-width outer column.
            Column(
                modifier = Modifier.width(screenModel.calculateMaxWidth(700.dp))
                    .align(Alignment.CenterHorizontally).padding(paddingNoAll)
            ) {
                // The info line appears only for non-empty text and is cut to one line.
                if (uiState.bottomBarInfoText.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(paddingNoBottom)
                    ) {
                        CcText(
                            text = uiState.bottomBarInfoText,
                            type = TextType.MINOR_14_400,
                            maxLines = 1
                        )
                    }
                }
                // bottomBarContent is called on every composition, so the state must always hold a
                // lambda here, even an empty one.
                uiState.bottomBarContent.invoke()
                // An empty button text hides the button completely. bottomBarButtonEnabled only
                // affects whether the button is enabled when it is shown.
                if (uiState.bottomBarButtonText != "") {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(paddingNoAll)
                    ) {
                        CcButton(
                            model = ButtonModel(
                                type = ButtonType.FILLED,
                                text = uiState.bottomBarButtonText,
                                textType = TextType.WHITE_16_500,
                                enabled = uiState.bottomBarButtonEnabled,
                                action = { Run.launch { uiState.bottomBarButtonAction.invoke() } }
                            )
                        )
                    }
                }
            }
        }
    }
}


@Preview(showBackground = true)
@Composable
fun BaseScreenPreview() {
    // The preview state sets only the start-over title. With no start-over action, the link
    // condition fails and only the back arrow appears in the top bar.
    val model = BaseScreenModel()
    model.assignFrom(BaseScreenUiState(topBarStartOverTitleResId = R.string.StartOver), null)
    BaseScreen(screenModel = model)
}
