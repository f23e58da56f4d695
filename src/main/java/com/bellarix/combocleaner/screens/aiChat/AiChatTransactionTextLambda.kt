/*
 * Draws the R.string.You label through CcMarkdown as one centred line in the ALWAYS_WHITE_16_500
 * text style, kept as a single shared composable lambda.
 */
package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.screens.primitives.CcMarkdown

internal val AiChatTransactionTextLambda: @Composable () -> Unit = {
        CcMarkdown(
            text = stringResource(id = R.string.You),
            type = TextType.ALWAYS_WHITE_16_500,
            align = TextAlign.Center,
            maxLines = 1
        )
}
