/*
 * Describes every user setting as one immutable value. Its defaults are read from
 * SharedPreferences each time it is built without that argument, so SettingsUiState() reflects the
 * stored values, while copy keeps the current ones.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.enums.Language
import com.bellarix.combocleaner.enums.ThemeType
import com.bellarix.combocleaner.utils.SharedPreferences
import kotlin.time.Duration

data class SettingsUiState(
    val notificationsOnOff: Boolean = SharedPreferences.notificationsOn,
    val showSystemApps: Boolean = SharedPreferences.showSystemApps,
    val oldPhotosAge: Duration = SharedPreferences.oldPhotosAge,
    val brightnessPhotosSensitivity: Double = SharedPreferences.brightnessPhotosSensitivity,
    val blurrinessPhotosSensitivity: Double = SharedPreferences.blurrinessPhotosSensitivity,
    val language: Language? = SharedPreferences.language,
    val theme: ThemeType = SharedPreferences.theme
)
