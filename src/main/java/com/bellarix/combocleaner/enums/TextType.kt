/*
 * Turns each TextType constant into a Compose TextStyle through three parallel lookups: a colour
 * read from the current MaterialTheme colour scheme, a font size in sp, and a font weight.
 * getStyle then bundles these with a text alignment. Constant names follow a CATEGORY_size_weight
 * pattern. The size and weight branches match those two numbers, and the category picks the colour
 * slot. Each when lists every constant with no else branch, so a new constant needs a branch in
 * all three lookups or the file no longer compiles. Because getColor reads MaterialTheme, it and
 * getStyle can only be called inside a composition.
 */
package com.bellarix.combocleaner.enums

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.bellarix.combocleaner.enums.TextType.*
import com.bellarix.combocleaner.aiChatText
import com.bellarix.combocleaner.blueText
import com.bellarix.combocleaner.buyButtonText
import com.bellarix.combocleaner.filledButtonText
import com.bellarix.combocleaner.green
import com.bellarix.combocleaner.permissionsRed
import com.bellarix.combocleaner.red
import com.bellarix.combocleaner.redBoxText
import com.bellarix.combocleaner.tabHeader
import com.bellarix.combocleaner.textDescription
import com.bellarix.combocleaner.textError
import com.bellarix.combocleaner.textLink
import com.bellarix.combocleaner.textMinor
import com.bellarix.combocleaner.textPermissionHelper
import com.bellarix.combocleaner.textPrimary
import com.bellarix.combocleaner.textSecondary
import com.bellarix.combocleaner.textWarning
import com.bellarix.combocleaner.white

/**
 * Resolves the colour at call time from MaterialTheme.colorScheme, so the same constant follows
 * whatever scheme the enclosing theme supplies. Most categories map to a single slot, with the
 * exceptions noted below.
 */
@Composable
fun TextType.getColor(): Color = when (this) {

    // All six MINOR_ constants share textMinor. Within a category only the size and weight vary,
    // and the prefix decides the colour.
    MINOR_11_400 -> MaterialTheme.colorScheme.textMinor
    MINOR_12_400 -> MaterialTheme.colorScheme.textMinor
    MINOR_14_300 -> MaterialTheme.colorScheme.textMinor
    MINOR_14_400 -> MaterialTheme.colorScheme.textMinor
    MINOR_14_600 -> MaterialTheme.colorScheme.textMinor
    MINOR_20_400 -> MaterialTheme.colorScheme.textMinor

    DESCRIPTION_13_300 -> MaterialTheme.colorScheme.textDescription
    DESCRIPTION_13_400 -> MaterialTheme.colorScheme.textDescription
    DESCRIPTION_15_400 -> MaterialTheme.colorScheme.textDescription
    DESCRIPTION_16_500 -> MaterialTheme.colorScheme.textDescription
    DESCRIPTION_18_500 -> MaterialTheme.colorScheme.textDescription

    SECONDARY_11_400 -> MaterialTheme.colorScheme.textSecondary
    SECONDARY_12_400 -> MaterialTheme.colorScheme.textSecondary
    SECONDARY_13_400 -> MaterialTheme.colorScheme.textSecondary
    SECONDARY_14_300 -> MaterialTheme.colorScheme.textSecondary
    SECONDARY_14_400 -> MaterialTheme.colorScheme.textSecondary
    SECONDARY_15_400 -> MaterialTheme.colorScheme.textSecondary
    SECONDARY_16_400 -> MaterialTheme.colorScheme.textSecondary
    SECONDARY_16_500 -> MaterialTheme.colorScheme.textSecondary
    SECONDARY_17_400 -> MaterialTheme.colorScheme.textSecondary
    SECONDARY_20_400 -> MaterialTheme.colorScheme.textSecondary
    SECONDARY_24_400 -> MaterialTheme.colorScheme.textSecondary

    PERMISSION_13_400 -> MaterialTheme.colorScheme.textPermissionHelper

    BUY_BTN_12_400 -> MaterialTheme.colorScheme.buyButtonText
    BUY_BTN_16_500 -> MaterialTheme.colorScheme.buyButtonText
    BUY_BTN_24_400 -> MaterialTheme.colorScheme.buyButtonText

    RED_BOX_12_400 -> MaterialTheme.colorScheme.redBoxText
    RED_BOX_13_400 -> MaterialTheme.colorScheme.redBoxText
    RED_BOX_16_500 -> MaterialTheme.colorScheme.redBoxText

    PRIMARY_12_400 -> MaterialTheme.colorScheme.textPrimary
    PRIMARY_16_500 -> MaterialTheme.colorScheme.textPrimary
    PRIMARY_16_600 -> MaterialTheme.colorScheme.textPrimary
    PRIMARY_20_400 -> MaterialTheme.colorScheme.textPrimary
    PRIMARY_22_400 -> MaterialTheme.colorScheme.textPrimary
    PRIMARY_24_400 -> MaterialTheme.colorScheme.textPrimary
    PRIMARY_24_500 -> MaterialTheme.colorScheme.textPrimary
    PRIMARY_24_700 -> MaterialTheme.colorScheme.textPrimary
    PRIMARY_32_400 -> MaterialTheme.colorScheme.textPrimary

    // The WHITE_ constants read filledButtonText, not the white slot, so their colour is whatever
    // the scheme gives filledButtonText.
    WHITE_12_400 -> MaterialTheme.colorScheme.filledButtonText
    WHITE_14_400 -> MaterialTheme.colorScheme.filledButtonText
    WHITE_16_400 -> MaterialTheme.colorScheme.filledButtonText
    WHITE_16_500 -> MaterialTheme.colorScheme.filledButtonText
    WHITE_18_500 -> MaterialTheme.colorScheme.filledButtonText
    WHITE_24_600 -> MaterialTheme.colorScheme.filledButtonText
    WHITE_42_600 -> MaterialTheme.colorScheme.filledButtonText

    // Only this constant reads the white slot directly, so it stays on that slot even where
    // filledButtonText differs.
    ALWAYS_WHITE_16_500 -> MaterialTheme.colorScheme.white

    BLUE_14_400 -> MaterialTheme.colorScheme.blueText
    BLUE_14_500 -> MaterialTheme.colorScheme.blueText
    BLUE_16_500 -> MaterialTheme.colorScheme.blueText
    BLUE_18_500 -> MaterialTheme.colorScheme.blueText

    LINK_13_400 -> MaterialTheme.colorScheme.textLink

    TAB_HEADER_16_500 -> MaterialTheme.colorScheme.tabHeader

    ERROR_14_400 -> MaterialTheme.colorScheme.textError
    ERROR_24_500 -> MaterialTheme.colorScheme.textError

    WARNING_14_400 -> MaterialTheme.colorScheme.textWarning

    GREEN_16_500 -> MaterialTheme.colorScheme.green

    RED_16_500 -> MaterialTheme.colorScheme.red
    // Unlike its RED_16_500 and RED_24_400 neighbours, this constant reads permissionsRed rather
    // than red, so the RED_ prefix alone does not decide its colour.
    RED_16_600 -> MaterialTheme.colorScheme.permissionsRed
    RED_24_400 -> MaterialTheme.colorScheme.red

    AI_CHAT_TEXT_13_300 -> MaterialTheme.colorScheme.aiChatText
    AI_CHAT_TEXT_15_400 -> MaterialTheme.colorScheme.aiChatText
    AI_CHAT_TEXT_16_500 -> MaterialTheme.colorScheme.aiChatText

}


fun TextType.getFontSize() = when (this) {

    // Sizes repeat across categories. For example, SECONDARY_16_500 and PRIMARY_16_500 both give
    // 16.sp and Medium and differ only in colour, so choosing between them is purely a colour
    // decision.
    MINOR_11_400 -> 11.sp
    MINOR_12_400 -> 12.sp
    MINOR_14_300 -> 14.sp
    MINOR_14_400 -> 14.sp
    MINOR_14_600 -> 14.sp
    MINOR_20_400 -> 20.sp

    DESCRIPTION_13_300 -> 13.sp
    DESCRIPTION_13_400 -> 13.sp
    DESCRIPTION_15_400 -> 15.sp
    DESCRIPTION_16_500 -> 16.sp
    DESCRIPTION_18_500 -> 18.sp

    SECONDARY_11_400 -> 11.sp
    SECONDARY_12_400 -> 12.sp
    SECONDARY_13_400 -> 13.sp
    SECONDARY_14_300 -> 14.sp
    SECONDARY_14_400 -> 14.sp
    SECONDARY_15_400 -> 15.sp
    SECONDARY_16_400 -> 16.sp
    SECONDARY_16_500 -> 16.sp
    SECONDARY_17_400 -> 17.sp
    SECONDARY_20_400 -> 20.sp
    SECONDARY_24_400 -> 24.sp

    PERMISSION_13_400 -> 13.sp

    BUY_BTN_12_400 -> 12.sp
    BUY_BTN_16_500 -> 16.sp
    BUY_BTN_24_400 -> 24.sp

    RED_BOX_12_400 -> 12.sp
    RED_BOX_13_400 -> 13.sp
    RED_BOX_16_500 -> 16.sp

    PRIMARY_12_400 -> 12.sp
    PRIMARY_16_500 -> 16.sp
    PRIMARY_16_600 -> 16.sp
    PRIMARY_20_400 -> 20.sp
    PRIMARY_22_400 -> 22.sp
    PRIMARY_24_400 -> 24.sp
    PRIMARY_24_500 -> 24.sp
    PRIMARY_24_700 -> 24.sp
    PRIMARY_32_400 -> 32.sp

    WHITE_12_400 -> 12.sp
    WHITE_14_400 -> 14.sp
    WHITE_16_400 -> 16.sp
    WHITE_16_500 -> 16.sp
    WHITE_18_500 -> 18.sp
    WHITE_24_600 -> 24.sp
    // This is the largest size in the table; every other constant falls between 11 and 32 sp.
    WHITE_42_600 -> 42.sp

    ALWAYS_WHITE_16_500 -> 16.sp

    BLUE_14_400 -> 14.sp
    BLUE_14_500 -> 14.sp
    BLUE_16_500 -> 16.sp
    BLUE_18_500 -> 18.sp

    LINK_13_400 -> 13.sp

    TAB_HEADER_16_500 -> 16.sp

    ERROR_14_400 -> 14.sp
    ERROR_24_500 -> 24.sp

    WARNING_14_400 -> 14.sp

    GREEN_16_500 -> 16.sp

    RED_16_500 -> 16.sp
    RED_16_600 -> 16.sp
    RED_24_400 -> 24.sp

    AI_CHAT_TEXT_13_300 -> 13.sp
    AI_CHAT_TEXT_15_400 -> 15.sp
    AI_CHAT_TEXT_16_500 -> 16.sp

}


@Composable
fun TextType.getFontWeight() = when (this) {

    MINOR_11_400 -> FontWeight.Normal
    MINOR_12_400 -> FontWeight.Normal
    MINOR_14_300 -> FontWeight.Light
    MINOR_14_400 -> FontWeight.Normal
    MINOR_14_600 -> FontWeight.SemiBold
    MINOR_20_400 -> FontWeight.Normal

    DESCRIPTION_13_300 -> FontWeight.Light
    DESCRIPTION_13_400 -> FontWeight.Normal
    DESCRIPTION_15_400 -> FontWeight.Normal
    DESCRIPTION_16_500 -> FontWeight.Medium
    DESCRIPTION_18_500 -> FontWeight.Medium

    SECONDARY_11_400 -> FontWeight.Normal
    SECONDARY_12_400 -> FontWeight.Normal
    SECONDARY_13_400 -> FontWeight.Normal
    SECONDARY_14_300 -> FontWeight.Light
    SECONDARY_14_400 -> FontWeight.Normal
    SECONDARY_15_400 -> FontWeight.Normal
    SECONDARY_16_400 -> FontWeight.Normal
    SECONDARY_16_500 -> FontWeight.Medium
    SECONDARY_17_400 -> FontWeight.Normal
    SECONDARY_20_400 -> FontWeight.Normal
    SECONDARY_24_400 -> FontWeight.Normal

    PERMISSION_13_400 -> FontWeight.Normal

    BUY_BTN_12_400 -> FontWeight.Normal
    BUY_BTN_16_500 -> FontWeight.Medium
    BUY_BTN_24_400 -> FontWeight.Normal

    RED_BOX_12_400 -> FontWeight.Normal
    RED_BOX_13_400 -> FontWeight.Normal
    RED_BOX_16_500 -> FontWeight.Medium

    PRIMARY_12_400 -> FontWeight.Normal
    PRIMARY_16_500 -> FontWeight.Medium
    PRIMARY_16_600 -> FontWeight.SemiBold
    PRIMARY_20_400 -> FontWeight.Normal
    PRIMARY_22_400 -> FontWeight.Normal
    PRIMARY_24_400 -> FontWeight.Normal
    PRIMARY_24_500 -> FontWeight.Medium
    // PRIMARY_24_700 is the only constant mapped to Bold.
    PRIMARY_24_700 -> FontWeight.Bold
    PRIMARY_32_400 -> FontWeight.Normal

    WHITE_12_400 -> FontWeight.Normal
    WHITE_14_400 -> FontWeight.Normal
    WHITE_16_400 -> FontWeight.Normal
    WHITE_16_500 -> FontWeight.Medium
    WHITE_18_500 -> FontWeight.Medium
    WHITE_24_600 -> FontWeight.SemiBold
    WHITE_42_600 -> FontWeight.SemiBold

    ALWAYS_WHITE_16_500 -> FontWeight.Medium

    BLUE_14_400 -> FontWeight.Normal
    BLUE_14_500 -> FontWeight.Medium
    BLUE_16_500 -> FontWeight.Medium
    BLUE_18_500 -> FontWeight.Medium

    LINK_13_400 -> FontWeight.Normal

    TAB_HEADER_16_500 -> FontWeight.Medium

    ERROR_14_400 -> FontWeight.Normal
    ERROR_24_500 -> FontWeight.Medium

    WARNING_14_400 -> FontWeight.Normal

    GREEN_16_500 -> FontWeight.Medium

    RED_16_500 -> FontWeight.Medium
    // RED_16_600 differs from RED_16_500 in both weight and colour slot, not in weight alone.
    RED_16_600 -> FontWeight.SemiBold
    RED_24_400 -> FontWeight.Normal

    AI_CHAT_TEXT_13_300 -> FontWeight.Light
    AI_CHAT_TEXT_15_400 -> FontWeight.Normal
    AI_CHAT_TEXT_16_500 -> FontWeight.Medium

}


/**
 * Combines the three lookups into one TextStyle. Alignment defaults to Center, so callers wanting
 * start-aligned text must pass TextAlign.Start explicitly. Example: PRIMARY_24_700.getStyle()
 * yields the textPrimary colour, 24.sp, Bold and centred alignment. Every other TextStyle field is
 * left unspecified here, so font family, line height and letter spacing are not set by this
 * function.
 */
@Composable
fun TextType.getStyle(
    textAlignment: TextAlign = TextAlign.Center
) = TextStyle(
    color = getColor(),
    fontSize = getFontSize(),
    fontWeight = getFontWeight(),
    textAlign = textAlignment
)
