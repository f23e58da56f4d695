/*
 * Shows an empty-state screen: a decorative illustration above a message, both centered
 * horizontally, with the block centered vertically in the available space. The message style
 * follows the orientation held in the activity's shared UI state, with a larger style in
 * landscape. A preview renders it with an English string resource.
 */
package com.bellarix.combocleaner.screens.primitives

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.paddingVerticalVal
import com.bellarix.combocleaner.enums.CcOrientation
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.utils.DrawableResolver

@Composable
fun NoResults(text: String) {
    // Collected as state, so a change in orientation recomposes this screen and swaps the text
    // style.
    val mainActivityUiState by MainActivity.mainActivityUiState.collectAsState()
    Column(
        modifier = Modifier.fillMaxSize()
    ) {

        // This spacer and the last one both take weight 1f, so they split the leftover height
        // equally and the content sits vertically centered.
        Spacer(modifier = Modifier.weight(1f))
        // A null contentDescription marks the image as decorative, so accessibility services skip
        // it.
        Image(
            painter = painterResource(DrawableResolver.getDrawable(R.drawable.ic_no_results_cleaner)),
            contentDescription = null,
            modifier = Modifier
                .size(160.dp)
                .align(Alignment.CenterHorizontally)
        )
        Spacer(modifier = Modifier.height(paddingVerticalVal))
        CcText(
            text = text,

            type = if(mainActivityUiState.orientation == CcOrientation.LANDSCAPE)
                TextType.PRIMARY_32_400
            else
                TextType.PRIMARY_24_400,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )
        Spacer(modifier = Modifier.weight(1f))
    }
}

@Preview(name = "NoResults_en", locale = "en", showBackground = true)
@Composable
fun NoResultsPreview() =
    NoResults(
        text = stringResource(R.string.NoAppsToUninstall)
    )
