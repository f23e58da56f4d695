/*
 * Draws the footer's question placeholder text from string resources in the theme's textMinor
 * colour, kept as a single shared composable lambda.
 */
package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.textMinor

internal val AIChatFooterPlaceholderLambda: @Composable () -> Unit = {
        Text(
            color = MaterialTheme.colorScheme.textMinor,
            text = stringResource(id = R.string.QuestionPlaceolder)
        )
}
