/*
 * Orders apps by total internet bytes, largest first, by comparing the second argument against the
 * first.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.entities.InstalledApp

class InternetBytesDescendingComparator : Comparator<InstalledApp> {
    override fun compare(o1: InstalledApp, o2: InstalledApp): Int {
        return o2.totalInternetBytes.compareTo(o1.totalInternetBytes)
    }
}
