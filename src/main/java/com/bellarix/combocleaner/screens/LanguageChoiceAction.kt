/*
 * Handles a language pick from the menu. A new choice goes to the settings station, is saved, and
 * is applied later through Run.after(100).
 */
package com.bellarix.combocleaner.screens

import com.bellarix.combocleaner.enums.Language
import com.bellarix.combocleaner.stations.SettingsStation
import com.bellarix.combocleaner.utils.Run
import com.bellarix.combocleaner.utils.SharedPreferences

import androidx.compose.runtime.MutableState

internal class LanguageChoiceAction(
    private val language: Language,
    private val expanded: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        if (language != SharedPreferences.language) {
            SettingsStation.changeLanguage(language)
            SharedPreferences.language = language
            Run.after(100, LanguageSwitchAction(language))
        }
        // This also runs when the same language is picked again, so choosing the current one only
        // closes the menu.
        expanded.value = false
    }
}
