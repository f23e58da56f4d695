/*
 * Builds a text field on BasicTextField and draws both the text and the cursor in the theme's
 * primary text colour. The decoration box lays them out in a row: the text area takes all the
 * remaining width and gets the caller's padding, and the trailing icon follows it at its own size.
 * The placeholder shares the text area's box and is drawn only while the value is empty.
 */
package com.bellarix.combocleaner.screens.primitives

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import com.bellarix.combocleaner.textPrimary

/**
 * A text field without the Material frame and its fixed inner padding: the caller gives the
 * padding around the text, and the placeholder shows while the value is empty.
 */
@Composable
fun CcTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: @Composable () -> Unit = {},
    trailingIcon: @Composable () -> Unit = {},
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    maxLines: Int = Int.MAX_VALUE,
    contentPadding: PaddingValues = PaddingValues()
) {
    // Read once and used for both the text style and the cursor brush, so the two always match.
    val textColor = MaterialTheme.colors.textPrimary
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = LocalTextStyle.current.copy(color = textColor),
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        maxLines = maxLines,
        cursorBrush = SolidColor(textColor),
        decorationBox = { innerTextField ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // In a Row, unweighted children are measured first, so the trailing icon gets its
                // width first and this box fills the rest.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .padding(contentPadding)
                ) {
                    // The placeholder is drawn before innerTextField, so the cursor appears on top
                    // of it in the same box.
                    if (value.isEmpty()) placeholder()
                    innerTextField()
                }
                // The default trailing icon is an empty lambda, which takes no space, so the text
                // area then fills the whole row.
                trailingIcon()
            }
        }
    )
}
