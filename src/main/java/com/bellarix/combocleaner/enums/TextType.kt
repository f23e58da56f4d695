package com.bellarix.combocleaner.enums

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.bellarix.combocleaner.enums.TextType.*
import com.bellarix.combocleaner.getAiChatText
import com.bellarix.combocleaner.getBlueText
import com.bellarix.combocleaner.getBuyButtonText
import com.bellarix.combocleaner.getFilledButtonText
import com.bellarix.combocleaner.getGreen
import com.bellarix.combocleaner.getPermissionsRed
import com.bellarix.combocleaner.getRed
import com.bellarix.combocleaner.getRedBoxText
import com.bellarix.combocleaner.getTabHeader
import com.bellarix.combocleaner.getTextDescription
import com.bellarix.combocleaner.getTextError
import com.bellarix.combocleaner.getTextLink
import com.bellarix.combocleaner.getTextMinor
import com.bellarix.combocleaner.getTextPermissionHelper
import com.bellarix.combocleaner.getTextPrimary
import com.bellarix.combocleaner.getTextSecondary
import com.bellarix.combocleaner.getTextWarning
import com.bellarix.combocleaner.getWhite

/**
 * Every branch resolves its color from the current MaterialTheme colorScheme, which is why this
 * must run inside a composition. The when has no else, so adding a TextType constant stops
 * compilation until all three mappings here cover it.
 */
@Composable
fun TextType.getColor(): Color = when (this) {

    // Constant names read as color group, size in sp, then weight, so MINOR_14_600 means the minor
    // color at 14.sp SemiBold. Keep the suffixes in step with the size and weight mappings below.
    MINOR_11_400 -> MaterialTheme.colorScheme.getTextMinor()
    MINOR_12_400 -> MaterialTheme.colorScheme.getTextMinor()
    MINOR_14_300 -> MaterialTheme.colorScheme.getTextMinor()
    MINOR_14_400 -> MaterialTheme.colorScheme.getTextMinor()
    MINOR_14_600 -> MaterialTheme.colorScheme.getTextMinor()
    MINOR_20_400 -> MaterialTheme.colorScheme.getTextMinor()

    DESCRIPTION_13_300 -> MaterialTheme.colorScheme.getTextDescription()
    DESCRIPTION_13_400 -> MaterialTheme.colorScheme.getTextDescription()
    DESCRIPTION_15_400 -> MaterialTheme.colorScheme.getTextDescription()
    DESCRIPTION_16_500 -> MaterialTheme.colorScheme.getTextDescription()
    DESCRIPTION_18_500 -> MaterialTheme.colorScheme.getTextDescription()

    SECONDARY_11_400 -> MaterialTheme.colorScheme.getTextSecondary()
    SECONDARY_12_400 -> MaterialTheme.colorScheme.getTextSecondary()
    SECONDARY_13_400 -> MaterialTheme.colorScheme.getTextSecondary()
    SECONDARY_14_300 -> MaterialTheme.colorScheme.getTextSecondary()
    SECONDARY_14_400 -> MaterialTheme.colorScheme.getTextSecondary()
    SECONDARY_15_400 -> MaterialTheme.colorScheme.getTextSecondary()
    SECONDARY_16_400 -> MaterialTheme.colorScheme.getTextSecondary()
    SECONDARY_16_500 -> MaterialTheme.colorScheme.getTextSecondary()
    SECONDARY_17_400 -> MaterialTheme.colorScheme.getTextSecondary()
    SECONDARY_20_400 -> MaterialTheme.colorScheme.getTextSecondary()
    SECONDARY_24_400 -> MaterialTheme.colorScheme.getTextSecondary()

    PERMISSION_13_400 -> MaterialTheme.colorScheme.getTextPermissionHelper()

    BUY_BTN_12_400 -> MaterialTheme.colorScheme.getBuyButtonText()
    BUY_BTN_16_500 -> MaterialTheme.colorScheme.getBuyButtonText()
    BUY_BTN_24_400 -> MaterialTheme.colorScheme.getBuyButtonText()

    RED_BOX_12_400 -> MaterialTheme.colorScheme.getRedBoxText()
    RED_BOX_13_400 -> MaterialTheme.colorScheme.getRedBoxText()
    RED_BOX_16_500 -> MaterialTheme.colorScheme.getRedBoxText()

    PRIMARY_12_400 -> MaterialTheme.colorScheme.getTextPrimary()
    PRIMARY_16_500 -> MaterialTheme.colorScheme.getTextPrimary()
    PRIMARY_16_600 -> MaterialTheme.colorScheme.getTextPrimary()
    PRIMARY_20_400 -> MaterialTheme.colorScheme.getTextPrimary()
    PRIMARY_22_400 -> MaterialTheme.colorScheme.getTextPrimary()
    PRIMARY_24_400 -> MaterialTheme.colorScheme.getTextPrimary()
    PRIMARY_24_500 -> MaterialTheme.colorScheme.getTextPrimary()
    PRIMARY_24_700 -> MaterialTheme.colorScheme.getTextPrimary()
    PRIMARY_32_400 -> MaterialTheme.colorScheme.getTextPrimary()

    // The WHITE_ group takes the filled-button text color rather than a fixed white, so it may not
    // be white in every theme.
    WHITE_12_400 -> MaterialTheme.colorScheme.getFilledButtonText()
    WHITE_14_400 -> MaterialTheme.colorScheme.getFilledButtonText()
    WHITE_16_400 -> MaterialTheme.colorScheme.getFilledButtonText()
    WHITE_16_500 -> MaterialTheme.colorScheme.getFilledButtonText()
    WHITE_18_500 -> MaterialTheme.colorScheme.getFilledButtonText()
    WHITE_24_600 -> MaterialTheme.colorScheme.getFilledButtonText()
    WHITE_42_600 -> MaterialTheme.colorScheme.getFilledButtonText()

    // Use this constant when the text has to stay white whatever the colorScheme supplies for
    // filled buttons.
    ALWAYS_WHITE_16_500 -> MaterialTheme.colorScheme.getWhite()

    BLUE_14_400 -> MaterialTheme.colorScheme.getBlueText()
    BLUE_14_500 -> MaterialTheme.colorScheme.getBlueText()
    BLUE_16_500 -> MaterialTheme.colorScheme.getBlueText()
    BLUE_18_500 -> MaterialTheme.colorScheme.getBlueText()

    LINK_13_400 -> MaterialTheme.colorScheme.getTextLink()

    TAB_HEADER_16_500 -> MaterialTheme.colorScheme.getTabHeader()

    ERROR_14_400 -> MaterialTheme.colorScheme.getTextError()
    ERROR_24_500 -> MaterialTheme.colorScheme.getTextError()

    WARNING_14_400 -> MaterialTheme.colorScheme.getTextWarning()

    GREEN_16_500 -> MaterialTheme.colorScheme.getGreen()

    RED_16_500 -> MaterialTheme.colorScheme.getRed()
    // Unlike the other RED_ constants, this one uses the permissions red, so changing getRed
    // leaves it untouched.
    RED_16_600 -> MaterialTheme.colorScheme.getPermissionsRed()
    RED_24_400 -> MaterialTheme.colorScheme.getRed()

    AI_CHAT_TEXT_13_300 -> MaterialTheme.colorScheme.getAiChatText()
    AI_CHAT_TEXT_15_400 -> MaterialTheme.colorScheme.getAiChatText()
    AI_CHAT_TEXT_16_500 -> MaterialTheme.colorScheme.getAiChatText()

}


/**
 * Returns plain sp values with no theme lookup, so unlike the color mapping it can be called
 * outside a composition. The middle number in each name is the size, as in SECONDARY_17_400 giving
 * 17.sp.
 */
fun TextType.getFontSize() = when (this) {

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
    RED_16_600 -> FontWeight.SemiBold
    RED_24_400 -> FontWeight.Normal

    AI_CHAT_TEXT_13_300 -> FontWeight.Light
    AI_CHAT_TEXT_15_400 -> FontWeight.Normal
    AI_CHAT_TEXT_16_500 -> FontWeight.Medium

}


/**
 * This bundles the three mappings into one TextStyle and centers the text unless told otherwise.
 * The color is read from the theme when the style is built, so a style stored outside composition
 * will not follow a theme switch. For example, PRIMARY_24_700.getStyle() gives the primary text
 * color at 24.sp, Bold and centered.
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
