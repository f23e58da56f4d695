/*
 * Pairs each supported language with a numeric code from 1 to 8, a display-name string resource
 * and a two-letter locale tag. fromInt turns a stored code back into a language, which then keys
 * textMap and localeMap.
 */
package com.bellarix.combocleaner.enums

import com.bellarix.combocleaner.R

enum class Language(var value: Int) {
    Deutsch(1),
    English(2),
    Spanish(3),
    French(4),
    Italian(5),
    Dutch(6),
    Polish(7),
    Portuguese(8);

    companion object {
        private val textMap = mapOf(
            Deutsch to R.string.Deutsch,
            English to R.string.English,
            Spanish to R.string.Spanish,
            French to R.string.French,
            Italian to R.string.Italian,
            Dutch to R.string.Dutch,
            Polish to R.string.Polish,
            Portuguese to R.string.Portuguese
        )
        val localeMap = mapOf(
            Deutsch to "de",
            English to "en",
            Spanish to "es",
            French to "fr",
            Italian to "it",
            Dutch to "nl",
            Polish to "pl",
            Portuguese to "pt"
        )

        /**
         * Returns null rather than throwing for a null or unknown code, for example fromInt(0) or
         * fromInt(9).
         */
        fun fromInt(value: Int?): Language? {
            return entries.firstOrNull { it.value == value }
        }

        fun getTextMap(): Map<Language, Int> {
            return textMap
        }

    }
}
