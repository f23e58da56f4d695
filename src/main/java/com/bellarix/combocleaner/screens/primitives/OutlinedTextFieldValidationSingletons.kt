package com.bellarix.combocleaner.screens.primitives

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.TextType

/**
 * Holds the composable lambdas of the OutlinedTextFieldValidation composables.
 */
@Suppress("ktlint:standard:property-naming")
internal object OutlinedTextFieldValidationSingletons {
    /**
     * Text showing the Name string.
     */
    internal val lambda1: @Composable () -> Unit = {
        CcText(
            text = stringResource(R.string.Name),
            type = TextType.SECONDARY_13_400,
        )
    }

    /**
     * Text showing the YourName string.
     */
    internal val lambda2: @Composable () -> Unit = {
        CcText(
            text = stringResource(R.string.YourName),
            type = TextType.SECONDARY_13_400,
        )
    }

    /**
     * Text showing the Email string.
     */
    internal val lambda3: @Composable () -> Unit = {
        CcText(
            text = stringResource(R.string.Email),
            type = TextType.SECONDARY_13_400,
        )
    }

    /**
     * Text showing a sample e-mail address.
     */
    internal val lambda4: @Composable () -> Unit = {
        CcText(
            text = "name@email.com",
            type = TextType.SECONDARY_13_400,
            align = TextAlign.Start,
        )
    }

    /**
     * Text showing the Subject string.
     */
    internal val lambda5: @Composable () -> Unit = {
        CcText(
            text = stringResource(R.string.Subject),
            type = TextType.SECONDARY_13_400,
        )
    }

    /**
     * Text showing the QuestionType string.
     */
    internal val lambda6: @Composable () -> Unit = {
        CcText(
            text = stringResource(R.string.QuestionType),
            type = TextType.SECONDARY_13_400,
        )
    }

    /**
     * Text showing the Message string followed by " placeholder".
     */
    internal val lambda7: @Composable () -> Unit = {
        CcText(
            text = stringResource(R.string.Message) + " placeholder",
            type = TextType.SECONDARY_13_400,
            modifier = Modifier.padding(top = 3.dp),
        )
    }
}
