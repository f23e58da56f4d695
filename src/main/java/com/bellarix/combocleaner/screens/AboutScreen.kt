package com.bellarix.combocleaner.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.compose.ui.unit.dp

import com.google.accompanist.drawablepainter.rememberDrawablePainter

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.paddingAll
import com.bellarix.combocleaner.entities.screen_models.BaseScreenModel
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.screens.base.BaseScreen
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.utils.DrawableResolver
import com.bellarix.combocleaner.utils.WebClient

import java.util.Calendar

@Composable
fun AboutScreen() {
    // Held with remember so the flag survives recomposition; once set, later back presses do
    // nothing while this screen stays composed.
    var backPressed by remember { mutableStateOf(false) }
    // Navigate back only once, even if back is pressed repeatedly
    val onBackPressed = {
        if (!backPressed) {
            backPressed = true
            DemoApp.activity?.navigateBack()
        }
    }

    // Keys are localized labels, so the rows follow the insertion order of mapOf; if two labels
    // resolved to the same text, only one row would appear, holding the later address.
    val linksMap: Map<String, String> = mapOf(
        Pair(stringResource(id = R.string.SoftwareLicenseAgreement), "https://www.vendor.example/eula/"),
        Pair(stringResource(id = R.string.PrivacyPolicy), "https://www.vendor.example/privacy-policy/"),
        Pair(stringResource(id = R.string.Uninstall), "https://www.vendor.example/how-to-uninstall/"),
    )

    // Intercepts system back for as long as this screen is composed, routing it through the
    // guarded handler above.
    BackHandler(enabled = true, onBack = onBackPressed)

    // A fresh model is built and filled on every recomposition before BaseScreen reads it.
    val model: BaseScreenModel = BaseScreenModel()
    model.assignFrom(
        state = BaseScreenUiState(
            true,
            topText = stringResource(R.string.AboutThisApp),
        ),
        content = {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(paddingAll),
            ) {
                Spacer(modifier = Modifier.weight(1f))
                // The resource id first passes through DrawableResolver, and the id it returns is
                // what ContextCompat loads; the null description marks the image as decorative for
                // accessibility services.
                Image(
                    modifier = Modifier
                        .size(150.dp)
                        .padding(paddingAll)
                        .align(Alignment.CenterHorizontally),
                    painter = rememberDrawablePainter(
                        drawable = ContextCompat.getDrawable(
                            LocalContext.current,
                            DrawableResolver.getDrawable(
                                R.drawable.ic_combo_cleaner
                            )
                        )
                    ),
                    contentDescription = null,
                )
                CcText(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally),
                    text = stringResource(R.string.app_name),
                    type = TextType.DESCRIPTION_16_500,
                )
                CcText(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally),
                    text = "1.1.48",
                    type = TextType.DESCRIPTION_16_500,
                )
                Spacer(modifier = Modifier.weight(1f))
                // Each row is followed by a 20 dp gap, so a gap also sits after the last link.
                for (entry in linksMap) {
                    AboutScreenLink(
                        text = entry.key,
                        link = entry.value,
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                }
                Spacer(modifier = Modifier.weight(1f))
                CcText(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally),
                    text = stringResource(R.string.Copyright, Calendar.getInstance().get(Calendar.YEAR)),
                    type = TextType.DESCRIPTION_13_400,
                )
            }
        }
    )

    BaseScreen(screenModel = model)
}

/**
 * Draws a centered column with the label above its address; the caller supplies both.
 */
@Composable
fun AboutScreenLink(
    text: String,
    link: String,
    ) {
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .fillMaxWidth(1f)
    ) {
        CcText(
            modifier = Modifier
                .align(alignment = Alignment.CenterHorizontally),
            text = text,
            type = TextType.SECONDARY_16_500,
        )
        // Only the address text is clickable; the click label gives accessibility services a name
        // for the action, and a tap passes the address unchanged to openUrlInBrowser.
        CcText(
            modifier = Modifier
                .align(alignment = Alignment.CenterHorizontally)
                .clickable(
                    onClickLabel = stringResource(id = R.string.OpenLink)) {
                    WebClient.openUrlInBrowser(link)
                },
            text = link,
            type = TextType.LINK_13_400,
        )
    }
}
