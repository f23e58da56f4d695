/*
 * Chooses the UI language and returns a Context configured for it. The language set in settings is
 * used when Language.localeMap has a code for it. Otherwise the first system locale's language is
 * used. onAttach chains both steps, for wrapping a base context.
 */
package com.bellarix.combocleaner.utils

import android.content.Context

import com.bellarix.combocleaner.enums.Language
import com.bellarix.combocleaner.stations.SettingsStation

import java.util.Locale

class LocaleHelper {
    private fun getPersistedData(context: Context): String {
        val localeCode =  SettingsStation.settingsUiState.value.language.let { Language.localeMap[it] }
        return if (localeCode != null) localeCode
        else context.resources.configuration.getLocales()[0].language
    }

    private fun updateResources(context: Context, language: String): Context {
        val locale = Locale(language)
        // Also changes the process-wide default Locale, so formatting that relies on it follows
        // the chosen language.
        Locale.setDefault(locale)
        val configuration = context.resources.configuration
        configuration.setLocale(locale)
        // Setting the layout direction lets right-to-left languages mirror the layout.
        configuration.setLayoutDirection(locale)
        return context.createConfigurationContext(configuration)
    }

    fun getLanguage(context: Context): String {
        return getPersistedData(context)
    }

    fun onAttach(context: Context): Context {
        val lang: String = getPersistedData(context)
        return setLocale(context, lang)
    }

    fun setLocale(context: Context, language: String): Context {
        return updateResources(context, language)
    }
}
