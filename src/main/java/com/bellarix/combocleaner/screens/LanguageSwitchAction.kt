/*
 * Hands the language change to the main thread as a LanguageApplyAction, but only while DemoApp
 * holds an activity; otherwise the switch is dropped.
 */
package com.bellarix.combocleaner.screens

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.enums.Language
import com.bellarix.combocleaner.utils.Run

internal class LanguageSwitchAction(
    private val language: Language
) : () -> Unit {

    override fun invoke() {
        DemoApp.activity?.let { activity ->
            Run.launchOnMainThread(
                LanguageApplyAction(language, activity)
            )
        }
    }
}
