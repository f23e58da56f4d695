/*
 * Compares apps only by timesOpened, so apps opened equally often tie unless this comparator is
 * wrapped by a tie breaker.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.entities.InstalledApp

class TimesOpenedComparator : Comparator<InstalledApp> {
    override fun compare(o1: InstalledApp, o2: InstalledApp): Int {
        // Sorts ascending by times opened.
        return compareValues(o1.timesOpened, o2.timesOpened)
    }
}
