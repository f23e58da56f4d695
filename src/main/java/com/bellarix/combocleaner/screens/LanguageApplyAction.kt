/*
 * Applies the chosen language's locale tags as the app's locales. It uses the platform
 * LocaleManager on Android 13 and newer, and the AppCompat delegate below that.
 */
package com.bellarix.combocleaner.screens

import android.app.LocaleManager
import android.os.Build
import android.os.LocaleList

import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.enums.Language

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

internal class LanguageApplyAction(
    private val language: Language,
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        val tags = Language.localeMap[language]
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // If the system returns no LocaleManager, the safe call skips the assignment and the
            // locales stay as they were.
            activity
                .getSystemService(LocaleManager::class.java)
                ?.applicationLocales = LocaleList.forLanguageTags(tags)
        } else {
            // Older releases store the application locales through the compat delegate, which
            // also applies them to the running activities.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tags))
        }
    }
}
