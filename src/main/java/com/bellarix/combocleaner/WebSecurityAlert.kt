/*
 * Turns the ResultInfo carried in the launching intent under "URL_RESULT" into a one-screen
 * Compose alert. onCreate reads the extra first and ends the activity when it is missing.
 * Otherwise it maps each status code to a string resource, dropping codes that have no text. It
 * then sets content showing a title that joins those labels after a lead-in, the address, and a
 * button that finishes the activity.
 */
package com.bellarix.combocleaner

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.bellarix.combocleaner.enums.ButtonType
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.extensions.getSerializable
import com.bellarix.combocleaner.screens.primitives.ButtonModel
import com.bellarix.combocleaner.screens.primitives.CcButton
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.stations.SettingsStation
import com.lantavia.websecurity.ResultInfo

/**
 * Started by BDWebSecurityReceiver when a page opened in a browser is not clean: shows the address
 * and what it was found to be, and "Go back" closes the alert.
 */
class WebSecurityAlert : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val resultInfo = intent.getSerializable("URL_RESULT", ResultInfo::class.java)
        // A missing extra ends the activity before setContent, so nothing is ever drawn.
        if (resultInfo == null) {
            finish()
            return
        }
        // The web-security SDK's status codes (Utils.getStatusUrl); 7 (spam) has no text.
        val statusIds = (resultInfo.resultUrl ?: arrayListOf()).mapNotNull { code ->
            when (code) {
                // The codes are resolved once here, outside composition. For example, a list [5,
                // 1] becomes the UrlStatusPhising label and then the UrlStatusClean label, in that
                // order, and code 2 falls to else just as 7 does.
                1 -> R.string.UrlStatusClean
                3 -> R.string.UrlStatusUnreusted
                4 -> R.string.UrlStatusMalware
                5 -> R.string.UrlStatusPhising
                6 -> R.string.UrlStatusFraud
                8 -> R.string.UrlStatusMiner
                9 -> R.string.UrlStatusPua
                else -> null
            }
        }
        setContent {
            // The palette follows SettingsStation's dark-mode flag as it reads when the content is
            // composed.
            MaterialTheme(colors = if (SettingsStation.isDarkMode()) DarkColors else LightColors) {
                Surface {
                    Column {
                        // When every code is dropped, or resultUrl is null, the title is only the
                        // lead-in followed by a trailing space.
                        CcText(
                            text = stringResource(R.string.WebProtectionUrlis) + " " +
                                    statusIds.map { stringResource(it) }.joinToString(", "),
                            type = TextType.PRIMARY_16_600,
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(MaterialTheme.colors.webDialogTitleBackground)
                                .padding(paddingAll)
                        )
                        // A null address shows as an empty line.
                        CcText(
                            text = resultInfo.sUrl ?: "",
                            type = TextType.SECONDARY_14_400,
                            modifier = Modifier.padding(paddingAll)
                        )
                        // The button's click lambda only calls finish().
                        CcButton(
                            model = ButtonModel(
                                ButtonType.FILLED,
                                stringResource(R.string.WebSecurityAllertCancel),
                                TextType.WHITE_16_500
                            ) { finish() }
                        )
                    }
                }
            }
        }
    }
}
