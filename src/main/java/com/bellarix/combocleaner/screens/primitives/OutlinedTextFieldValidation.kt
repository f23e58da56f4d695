/*
 * Wraps the Material outlined text field with an error caption, a warning icon and automatic
 * scrolling, then uses it to build a four-field form. OutlinedTextFieldValidation attaches one
 * BringIntoViewRequester to its Column. It asks that requester to scroll the column into view 400
 * ms after the field gains focus, and again right after every edit. Test01 reads name, email,
 * subject and message from SupportStation.supportUiState and hands each edit to the matching
 * SupportStation change method. Each error string is recomputed from the current value on every
 * recomposition, so an empty field shows its error before the user has typed anything.
 */
package com.bellarix.combocleaner.screens.primitives

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Icon
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.paddingNoAll
import com.bellarix.combocleaner.textPermissionHelper
import com.bellarix.combocleaner.textSecondary
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.enums.getStyle
import com.bellarix.combocleaner.extensions.isValidEmail
import com.bellarix.combocleaner.stations.SupportStation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * isError defaults to whether error is non-empty, and the default trailingIcon draws the warning
 * only in that case. A caller who passes their own trailingIcon loses the warning. A caller who
 * passes isError = true with an empty error gets the error outline but no caption.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun OutlinedTextFieldValidation(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    error: String = "",
    isError: Boolean = error.isNotEmpty(),
    trailingIcon: @Composable (() -> Unit)? = {
        if (error.isNotEmpty()) {
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = null,
                tint = MaterialTheme.colors.error,
            )
        }
    },
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    shape: Shape = MaterialTheme.shapes.small,
    colors: TextFieldColors = TextFieldDefaults.outlinedTextFieldColors(
        textColor = MaterialTheme.colors.textSecondary,
        disabledTextColor = MaterialTheme.colors.textPermissionHelper,
        focusedBorderColor = MaterialTheme.colors.textPermissionHelper,
        unfocusedBorderColor = MaterialTheme.colors.textPermissionHelper,
    ),
) {
    // Remembered so the same requester instance that is attached by the modifier below is the one
    // asked to scroll, across recompositions.
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // Coroutines started here are cancelled when this composable leaves composition, which also
    // cancels a pending delayed scroll request.
    val scope = rememberCoroutineScope()

    // The requester sits on the Column rather than the field, so the area scrolled into view
    // includes the error caption under the field.
    Column(
        modifier = modifier
            .padding(paddingNoAll)
            .bringIntoViewRequester(bringIntoViewRequester)
            .onFocusChanged { focusState ->
                if (focusState.isFocused) {
                    // Only a gain of focus starts a request; losing focus does nothing. Each new
                    // focus gain launches its own coroutine.
                    scope.launch {
                        // The scroll is requested 400 ms after focus is gained rather than
                        // immediately.
                        delay(400)
                        bringIntoViewRequester.bringIntoView()
                    }
                }
            },
        verticalArrangement = Arrangement.Top
    ) {

        // Edits are forwarded to the caller first, then a scroll request is launched with no
        // delay. The column stays visible as the text changes, for example as a multi-line field
        // grows.
        OutlinedTextField(
            value = value,
            onValueChange = { v ->
                onValueChange(v)
                scope.launch { bringIntoViewRequester.bringIntoView() }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            readOnly = readOnly,
            textStyle = textStyle,
            label = label,
            placeholder = placeholder,
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon,
            isError = isError,
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = maxLines,
            interactionSource = interactionSource,
            shape = shape,
            colors = colors,
        )

        // The caption depends only on error being non-empty, not on isError.
        if (error.isNotEmpty()) {
            Text(
                text = error,
                color = MaterialTheme.colors.error,
                style = MaterialTheme.typography.caption,
                modifier = Modifier.padding(start = 16.dp),
            )
        }
    }
}

/**
 * Builds a column of four validated fields bound to SupportStation, separated by 8 dp spacers.
 */
@Composable
fun Test01() {
    // Any new supportUiState value recomposes the form, which recomputes every error string from
    // the new values.
    val supportUiState by SupportStation.supportUiState.collectAsState()
    val padding: Dp = 8.dp
    val typeAll = TextType.SECONDARY_13_400

    Column {
        // Only an exactly empty name shows the error; a name of a single space passes, because the
        // check is equality with "".
        OutlinedTextFieldValidation(
            value = supportUiState.name,
            onValueChange = {
                SupportStation.nameChanged(it)
            },
            modifier = Modifier
                .fillMaxWidth(),
            textStyle = typeAll.getStyle(TextAlign.Start),
            label = { Text("Name") },
            placeholder = { Text("Name") },
            error = if (supportUiState.name == "") stringResource(R.string.PleaseEnterYourName) else "",
        )

        // The spacers separate each field's column, including its caption, from the next field.
        Spacer(Modifier.height(padding))

        // The email error is shown whenever isValidEmail returns false for the current text, which
        // includes while the user is still typing. The Email keyboard type affects only the
        // keyboard shown, not validation.
        OutlinedTextFieldValidation(
            value = supportUiState.email,
            onValueChange = {
                SupportStation.emailChanged(it)
            },
            modifier = Modifier
                .fillMaxWidth(),
            textStyle = typeAll.getStyle(TextAlign.Start),
            label = { Text("Email") },
            placeholder = { Text("Email") },
            error = if (supportUiState.email.isValidEmail()) "" else stringResource(R.string.EmailIsNotValid),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )

        Spacer(Modifier.height(padding))

        // Same rule as the name field: only an empty subject shows the error.
        OutlinedTextFieldValidation(
            value = supportUiState.subject,
            onValueChange = {
                SupportStation.subjectChanged(it)
            },
            modifier = Modifier
                .fillMaxWidth(),
            textStyle = typeAll.getStyle(TextAlign.Start),
            label = { Text("Subject") },
            placeholder = { Text("Subject") },
            error = if (supportUiState.subject == "") stringResource(R.string.PleaseEnterSubject) else "",
        )

        Spacer(Modifier.height(padding))

        // Multi-line field capped at 3 visible lines. The label gets 3 dp of top padding only
        // while the message is empty (length 0) and none once text exists. The error appears only
        // when the message is exactly empty.
        OutlinedTextFieldValidation(
            value = supportUiState.message,
            onValueChange = {
                SupportStation.messageChanged(it)
            },
            modifier = Modifier
                .fillMaxWidth(),
            textStyle = typeAll.getStyle(TextAlign.Start),
            label = {
                CcText(
                    text = stringResource(R.string.Message) + " label",
                    type = TextType.SECONDARY_13_400,
                    modifier = Modifier.padding(
                        top = if (supportUiState.message.length == 0) 3.dp else 0.dp,
                    ),
                )
            },
            placeholder = { Text("Message") },
            error = if (supportUiState.message == "") stringResource(R.string.PleaseEnterMessage) else "",
            singleLine = false,
            maxLines = 3,
        )

        // A trailing spacer also follows the last field, so the column ends with an 8 dp gap.
        Spacer(Modifier.height(padding))
    }
}
