/*
 * Shows the antivirus scan while it runs: the progress ring, the current status text and item, and
 * under them two cards with the scanned-app count and the elapsed time. The station's base state
 * supplies the progress, status and current item, and its antivirus state supplies the counters. A
 * fresh ProgressScreenModel is filled twice on each pass, first with the progress data and then
 * with the base screen state and its content slot.
 */
package com.bellarix.combocleaner.screens.antivirus

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.entities.screen_models.ProgressScreenModel
import com.bellarix.combocleaner.entities.screen_models.ProgressScreenUiState
import com.bellarix.combocleaner.paddingNoBottom
import com.bellarix.combocleaner.screens.base.ProgressScreen
import com.bellarix.combocleaner.stations.AntivirusStation

@Composable
fun AntivirusScanningScreen() {
    // Each new value from the station's states recomposes this screen, so the model is rebuilt
    // with the current progress, counters and item.
    val state by AntivirusStation.baseUiState.collectAsState()
    val antivirusState by AntivirusStation.antivirusUiState.collectAsState()

    val model = ProgressScreenModel()
    // The status text comes from a string resource id in the station state, so that id must
    // resolve to a string; stringResource throws on an unknown one.
    model.assignFrom(ProgressScreenUiState(
        progress = state.progress,
        title = stringResource(R.string.Scanning),
        actionName = stringResource(state.currentStatusResId),
        actionDetails = state.currentItem
    ))

    // Under the progress ring: the two stat cards, then the item being scanned.
    model.assignFrom(
        BaseScreenUiState(false)
    ) {
        Row(
            modifier = Modifier.padding(paddingNoBottom)
        ) {
            // Three spacers of equal weight split the leftover width evenly, so the two cards sit
            // centred with equal gaps around and between them.
            Spacer(modifier = Modifier.weight(1f))
            AntivirusCard(antivirusState.scannedItemsCount.toString(), stringResource(R.string.AppsScanned), false)
            Spacer(modifier = Modifier.weight(1f))
            AntivirusCard(antivirusState.time, stringResource(R.string.Time), false)
            Spacer(modifier = Modifier.weight(1f))
        }
        // The same currentItem is also passed as actionDetails above, so the item appears both in
        // the progress part and here.
        state.currentItem.CurrentItemView()
    }

    ProgressScreen(screenModel = model)
}
