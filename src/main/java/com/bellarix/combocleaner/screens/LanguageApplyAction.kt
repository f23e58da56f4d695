package com.bellarix.combocleaner.screens

import android.app.LocaleManager
import android.os.Build
import android.os.LocaleList

import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.enums.Language

import h.s_2
import h.t_2
import h.u_2

import h3.b_2
import h3.j_2

import java.util.Objects

internal class LanguageApplyAction(
    private val language: Language,
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        val tags = Language.localeMap[language]
        // From Android 13 the platform LocaleManager stores the app locales directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity
                .getSystemService(LocaleManager::class.java)
                .applicationLocales = LocaleList.forLanguageTags(tags)
        } else {
            // Older releases store the application locales through the compat delegate
            val localeList = j_2.a(tags)
            u_2.a
            Objects.requireNonNull(localeList)
            if (b_2.b()) {
                val localeManager = u_2.b()
                // If this returns null, the language is not applied on this path.
                if (localeManager != null) {
                    t_2.b(localeManager, s_2.a(localeList.a.a.toLanguageTags()))
                }
            } else if (localeList != u_2.d) {
                // The new list is stored and u_2.a() called under one lock, so concurrent switches
                // cannot interleave the two steps.
                synchronized(u_2.o) {
                    u_2.d = localeList
                    u_2.a()
                }
            }
        }
    }
}
