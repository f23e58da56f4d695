/*
 * Turns a numeric scan result code into a text style and a string resource for display. Both
 * mappings agree that 0 is clean and 1 is the most severe, while 2, 4 and 8 share the warning
 * style.
 */
package com.bellarix.combocleaner.utils

import androidx.compose.runtime.Composable
import com.lantavia.scanner.ResultInfo
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.TextType

object AntivirusUtils {

    @Composable
    fun getTextType(result: Int): TextType {
        return when (result) {
            0 -> TextType.SECONDARY_14_400
            4 -> TextType.WARNING_14_400
            2 -> TextType.WARNING_14_400
            8 -> TextType.WARNING_14_400
            // Only code 1 gets the error style, and any unlisted code falls back to warning.
            1 -> TextType.ERROR_14_400
            else-> TextType.WARNING_14_400
        }
    }
    fun getTypeResId(result: Int): Int{
        return when (result) {
            0 -> R.string.Clean
            4 -> R.string.Adware
            2 -> R.string.AggressiveAdware
            8 -> R.string.PUA
            1 -> R.string.Malware
            else-> R.string.Unknown
        }
    }
    fun getTypeResId(rInfo: ResultInfo): Int{
        return getTypeResId(rInfo.result)
    }
}
