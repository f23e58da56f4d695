/*
 * Builds the row content for a language menu entry, showing that language's name string, or the
 * System string when the text map has none.
 */
package com.bellarix.combocleaner.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.Language

internal fun LanguageItemText(
    language: Language
): @Composable RowScope.() -> Unit = {
    Text(
        stringResource(Language.getTextMap()[language] ?: R.string.System)
    )
}
