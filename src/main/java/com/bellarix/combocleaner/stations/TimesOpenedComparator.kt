package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.entities.InstalledApp

class TimesOpenedComparator : Comparator<InstalledApp> {
    override fun compare(o1: InstalledApp?, o2: InstalledApp?): Int {
        // Sorts ascending by times opened. A null argument throws a NullPointerException.
        return o1!!.timesOpened.compareTo(o2!!.timesOpened)
    }
}
