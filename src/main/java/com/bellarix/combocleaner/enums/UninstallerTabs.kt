/*
 * Lists the uninstaller's tabs by position 0 to 2 and maps each tab to the string resource for its
 * title.
 */
package com.bellarix.combocleaner.enums

import com.bellarix.combocleaner.R

enum class UninstallerTabs(val value: Int) {
    ALL_APPS(0),
    RARELY_USED(1),
    BY_SIZE(2);

    companion object {
        var map = mapOf(
            ALL_APPS to R.string.UninstallerTabAllAps,
            RARELY_USED to R.string.UninstallerTabRarelyUsed,
            BY_SIZE to R.string.UninstallerTabBySize
        )

        /**
         * Finds the tab whose position matches; first throws NoSuchElementException for any other
         * value.
         */
        fun fromInt(value: Int) = values().first { it.value == value }
    }
}
