/*
 * Keeps the app's settings as one immutable SettingsUiState inside a singleton station that is
 * registered for the side menu only. Callers read settingsUiState and call the change methods, and
 * each method swaps in a copy with one field replaced, so composables observing the flow
 * recompose. Only changeThemeTo also writes to SharedPreferences and applies the night mode
 * app-wide; the other change methods touch only the flow. The label getters turn the current
 * values into string resource ids.
 */
package com.bellarix.combocleaner.stations

import android.content.res.Configuration

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalConfiguration

import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.CleanerResultItem
import com.bellarix.combocleaner.enums.Language
import com.bellarix.combocleaner.enums.ThemeType
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.utils.SharedPreferences

import androidx.appcompat.app.AppCompatDelegate

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import kotlin.time.Duration

object SettingsStation : StationBase<CleanerResultItem>() {
    init {
        screenRoute = Screen.SettingsScreen.route
        titleResId = R.string.SettingsStationTitle
        icon = R.drawable.ic_settings
        onlyForSideMenu = true
    }

    /**
     * Seeded from the SettingsUiState defaults, which read SharedPreferences when this object is
     * first accessed.
     */
    private val _uiSettingsState = MutableStateFlow(SettingsUiState())
    val settingsUiState = _uiSettingsState.asStateFlow()

    @Composable
    fun isDarkMode(): Boolean {
        // Collecting as state makes the calling composable recompose whenever the theme in the
        // flow changes.
        val uiState by settingsUiState.collectAsState()
        val isDarkTheme = when (uiState.theme) {
            ThemeType.DARK -> true
            ThemeType.LIGHT -> false
            ThemeType.SYSTEM -> {
                val configuration = LocalConfiguration.current
                // Infix and binds tighter than ==, so the night bits of uiMode are masked first
                // and then compared with UI_MODE_NIGHT_YES.
                configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
            }
        }
        return isDarkTheme
    }

    /**
     * update retries its lambda if another thread changed the state in the meantime, so the copy
     * lambdas here do nothing but build the new value.
     */
    fun changeNotificationsOnOff(newValue: Boolean) = _uiSettingsState.update { currentState ->
        currentState.copy(
            notificationsOnOff = newValue
        )
    }

    fun changeShowSystemApps(newValue: Boolean) = _uiSettingsState.update { currentState ->
        currentState.copy(
            showSystemApps = newValue
        )
    }

    fun changeOldPhotosAge(filesOlderThanDays: Duration) =
        _uiSettingsState.update { currentState ->
            currentState.copy(
                oldPhotosAge = filesOlderThanDays
            )
        }

    fun changeBrightnessPhotosSensitivity(newSensitivity: Double) =
        _uiSettingsState.update { currentState ->
            currentState.copy(
                brightnessPhotosSensitivity = newSensitivity
            )
        }

    fun getBrightnessPhotosSensitivityResId(): Int {
        // Below -15 is Low, from -15 up to but not including 15 is Medium, and 15 or more is High;
        // for example, -15 gives Medium and 15 gives High.
        return if (_uiSettingsState.value.brightnessPhotosSensitivity < -15)
            R.string.Low
        else if (_uiSettingsState.value.brightnessPhotosSensitivity < 15)
            R.string.Medium
        else
            R.string.High
    }

    fun changeBlurrinessPhotosSensitivity(newSensitivity: Double) =
        _uiSettingsState.update { currentState ->
            currentState.copy(
                blurrinessPhotosSensitivity = newSensitivity
            )
        }

    fun getBlurrinessPhotosSensitivityResId(): Int {
        // Uses the same -15 and 15 cut points as the brightness label.
        return if (_uiSettingsState.value.blurrinessPhotosSensitivity < -15)
            R.string.Low
        else if (_uiSettingsState.value.blurrinessPhotosSensitivity < 15)
            R.string.Medium
        else
            R.string.High
    }

    fun changeLanguage(type: Language?) = _uiSettingsState.update { currentState ->
        currentState.copy(
            language = type
        )
    }
  
    fun getThemeResId(): Int {
        return when (_uiSettingsState.value.theme) {
            ThemeType.LIGHT -> R.string.Light
            ThemeType.DARK -> R.string.Dark
            ThemeType.SYSTEM -> R.string.System
        }
    }

    fun changeThemeTo(to: ThemeType) {
        _uiSettingsState.update { currentState ->
            currentState.copy(
                theme = to
            )
        }

        // Persisting the choice means that a SettingsUiState built later without a theme argument
        // starts from this theme.
        SharedPreferences.theme = to

        // Apply the app-wide night mode: 1 = light, 2 = dark, -1 = follow system
        when (to) {
            ThemeType.LIGHT -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            ThemeType.DARK -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            ThemeType.SYSTEM -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }
}
