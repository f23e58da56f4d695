/*
 * Builds the antivirus landing page from the shared LandingScreen by feeding it a
 * LandingScreenModel filled from two ui-state objects and a content lambda. The premium flag and
 * both protection switches come from collected state flows, so the screen recomposes when they
 * change. The bottom button asks PermissionsStation for storage access before
 * AntivirusStation.scan runs. Each ProtectionRow either flips its protection through the station
 * or, for a free user, opens the buy screen.
 */
package com.bellarix.combocleaner.screens.antivirus

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.entities.screen_models.LandingScreenModel
import com.bellarix.combocleaner.entities.screen_models.LandingScreenUiState
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.paddingNoVertical
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.screens.base.LandingScreen
import com.bellarix.combocleaner.screens.openBuyScreen
import com.bellarix.combocleaner.screens.primitives.CCSwitch
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.stations.AntivirusStation
import com.bellarix.combocleaner.stations.PermissionsStation
import com.bellarix.combocleaner.utils.DrawableResolver

/**
 * One full-width toggle row. The whole row is the click target, and the switch inside only
 * displays the on flag it is given.
 */
@Composable
private fun ProtectionRow(titleResId: Int, on: Boolean, premium: Boolean, switch: (Boolean) -> Unit) {
    val title = stringResource(titleResId)
    // heightIn(min = 48.dp) gives the row a touch target at least 48 dp tall. The click label
    // tells accessibility services whether a tap activates or deactivates the protection.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClickLabel = stringResource(if (on) R.string.Deactivate else R.string.Activate)) {
                // The switch lambda receives the inverse of the current state; for example, on =
                // true calls switch(false). The row shows whatever on the caller passes on the
                // next composition.
                if (premium) {
                    switch(!on)
                } else {
                    openBuyScreen()
                }
            }
            .padding(paddingNoVertical),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A free user sees the title followed by the Premium label in parentheses. weight(1f) lets
        // the text take the space to the left of the switch, wrapping to two lines at most.
        CcText(
            if (!premium) title + " (" + stringResource(R.string.Premium) + ")" else title,
            TextType.PRIMARY_16_600,
            Modifier.weight(1f),
            align = TextAlign.Start,
            maxLines = 2
        )
        // The switch gets null as its second argument; the row's clickable is the only click
        // handler written here.
        CCSwitch(on, null, Modifier)
    }
}

@Composable
fun AntivirusLandingScreen() {
    val mainActivityUiState by MainActivity.mainActivityUiState.collectAsState()
    val antivirusUiState by AntivirusStation.antivirusUiState.collectAsState()

    LandingScreen(
        screenModel = LandingScreenModel().apply {
            // assignFrom is called twice on the same model: first with the landing details, then
            // with the top text, the bottom button and the content.
            assignFrom(
                LandingScreenUiState(
                    icon = DrawableResolver.getDrawable(R.drawable.ic_antivirus_landing),
                    title = stringResource(R.string.Antivirus),
                    description = stringResource(R.string.AntivirusLandingDescription),
                    contentBottomSpacing = false
                )
            )
            // The scan looks at the installed apps and the files on the storage, so it starts
            // from the storage permission's granted callback.
            assignFrom(
                BaseScreenUiState(
                    topText = stringResource(R.string.AntivirusLandingTopBarText),
                    bottomBarButtonText = stringResource(R.string.StartScan),
                    bottomBarButtonAction = {
                        PermissionsStation.requestPermissions(
                            arrayOf(PermissionType.STORAGE),
                            Screen.AntivirusScreen.route
                        ) { AntivirusStation.scan() }
                    }
                )
            ) {
                // Both protections are premium features: a free user is led to the buy screen.
                Column {
                    // Each row passes its own setter, so the real-time and web protections switch
                    // independently.
                    ProtectionRow(R.string.RealTimeProtection, antivirusUiState.realTimeOn, mainActivityUiState.premium) {
                        AntivirusStation.setRealTimeActive(it)
                    }
                    ProtectionRow(R.string.WebProtection, antivirusUiState.webProtectionOn, mainActivityUiState.premium) {
                        AntivirusStation.setWebProtectionActive(it)
                    }
                }
            }
        }
    )
}
