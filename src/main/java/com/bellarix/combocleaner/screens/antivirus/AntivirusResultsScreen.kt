/*
 * Shows the antivirus scan results as a selectable list and lets the user remove the selected
 * threats. Two AntivirusStation flows feed it: the results state gives the list and the selected
 * count for the header, rows and bottom bar, and the antivirus state holds the list's scroll
 * state. Each row collects its own item's state, so a tap redraws only that row's check mark and
 * click label. The bottom bar texts and the button's enabled flag are worked out again from the
 * selected count on every recomposition, and the button passes removal on to
 * AntivirusStation.clear.
 */
package com.bellarix.combocleaner.screens.antivirus

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.AntivirusItem
import com.bellarix.combocleaner.entities.screen_models.BaseScreenModel
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.paddingAll
import com.bellarix.combocleaner.paddingHorizontal
import com.bellarix.combocleaner.paddingNoAll
import com.bellarix.combocleaner.paddingNoVertical
import com.bellarix.combocleaner.paddingSlimVertical
import com.bellarix.combocleaner.screens.base.BaseScreen
import com.bellarix.combocleaner.screens.primitives.CcCheckBox
import com.bellarix.combocleaner.screens.primitives.CcPackageIcon
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.stations.AntivirusStation
import com.bellarix.combocleaner.utils.AntivirusUtils

/**
 * Draws one result row at the width the screen gives it: package icon, threat name, threat type
 * label and a check box.
 */
@Composable
private fun AntivirusResultItem(item: AntivirusItem, width: Dp) {
    // Collected for each item, so flipping one selection recomposes only its row; the click label
    // also reads it to announce Select or Deselect.
    val itemUiState by item.uiState.collectAsState()

    Row(
        modifier = Modifier
            .clickable(onClickLabel = stringResource(if (itemUiState.selected) R.string.Deselect else R.string.Select)) {
                // Flips the item's own state first and then notifies the station; the bottom bar's
                // count is read from resultsUiState.selectedCount, not from the rows.
                item.changeSelection()
                AntivirusStation.selectionChanged()
            }
            .width(width)
            .padding(paddingHorizontal),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is looked up by the package name in the row state and kept at 48 dp, so every
        // row lines up the same way.
        CcPackageIcon(itemUiState, null, Modifier.padding(paddingSlimVertical).size(48.dp))
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(paddingNoVertical)
        ) {
            // The threat name may wrap to two lines; the weighted column takes whatever width is
            // left between the icon and the check box.
            CcText(item.threatName, TextType.PRIMARY_16_600, align = TextAlign.Start, maxLines = 2)
            // The label and its style both follow the threat status (malware, adware, PUA...).
            CcText(
                stringResource(item.threatTypeResId),
                AntivirusUtils.getTextType(item.threatStatus),
                align = TextAlign.Start,
                maxLines = 1
            )
        }
        // The check box gets null as its change handler, so taps reach the row's clickable, which
        // already toggles the selection.
        CcCheckBox(itemUiState.selected, null, Modifier.align(Alignment.CenterVertically))
    }
}

@Composable
fun AntivirusResultsScreen() {
    val resultsUiState by AntivirusStation.resultsUiState.collectAsState()
    // Read only for the list's scroll state, which lives in the station's state and is not
    // remembered locally.
    val antivirusUiState by AntivirusStation.antivirusUiState.collectAsState()

    // Guards against navigating back more than once
    var backPressed by remember { mutableStateOf(false) }
    val backAction: () -> Unit = {
        if (!backPressed) {
            // The flag is set before navigating, so further back presses or top-bar taps before
            // the screen leaves do nothing.
            backPressed = true
            DemoApp.activity?.navigateBack()
        }
    }
    // Enabled with true, so the system back gesture goes through the same guarded action as the
    // top-bar arrow.
    BackHandler(true, backAction)

    // The singular and plural texts depend on this count: 1 gives the ThreatSelected text alone, 3
    // gives "3 " plus ThreatsSelected, and 0 gives "0 " plus the plural text with the button
    // disabled.
    val selectedCount = resultsUiState.selectedCount
    // A new model is built on every recomposition and is not remembered, so it always carries the
    // current count and texts.
    val baseScreenModel = BaseScreenModel()
    baseScreenModel.assignFrom(
        BaseScreenUiState(
            topText = stringResource(R.string.AntivirusScanReview),
            topBarBackAction = backAction,
            topBarStartOverAction = { AntivirusStation.startOver() },
            bottomBarInfoText = if (selectedCount == 1) stringResource(R.string.ThreatSelected)
                else "$selectedCount " + stringResource(R.string.ThreatsSelected),
            bottomBarButtonText = if (selectedCount == 1) stringResource(R.string.RemoveThreat)
                else stringResource(R.string.RemoveThreats),
            bottomBarButtonEnabled = selectedCount > 0,
            bottomBarButtonAction = { AntivirusStation.clear() }
        )
    ) {
        // The width the base screen model reports; the header and every row use it, so they all
        // line up at the same width.
        val screenUiState by baseScreenModel.uiState.collectAsState()

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingNoAll),
            state = antivirusUiState.listState,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The header counts every result, selected or not: with 5 results it reads "5 " plus
            // the FoundThreats text.
            item {
                CcText(
                    "${resultsUiState.resultList.size} " + stringResource(R.string.FoundThreats),
                    TextType.RED_16_600,
                    Modifier.width(screenUiState.width).padding(paddingAll),
                    maxLines = 2
                )
            }
            // Rows are emitted by index with no keys, so Compose matches rows to items only by
            // their position in the list.
            items(resultsUiState.resultList.size) {
                AntivirusResultItem(resultsUiState.resultList[it], screenUiState.width)
            }
        }
    }

    // The content width is capped at 700 dp on wide screens.
    baseScreenModel.SetMaxWidth(700.dp)
    // Rendered after SetMaxWidth, so the base screen is drawn with the cap already applied to the
    // model.
    BaseScreen(baseScreenModel)
}
