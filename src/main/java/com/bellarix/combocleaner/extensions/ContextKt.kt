/*
 * Reports whether the current configuration is in night mode. An undefined or off night mode gives
 * false.
 */
package com.bellarix.combocleaner.extensions

import android.content.Context
import android.content.res.Configuration

fun Context.isDarkThemeOn(): Boolean {
    return resources
        .configuration
        .uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
