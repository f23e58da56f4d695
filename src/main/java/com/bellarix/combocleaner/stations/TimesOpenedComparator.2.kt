package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.entities.InstalledApp

/**
 * Puts the least opened apps first; ties compare as equal.
 */
class TimesOpenedComparator : Comparator<InstalledApp> {
  override fun compare(a: InstalledApp, b: InstalledApp): Int =
    compareValues(a.timesOpened, b.timesOpened)
}
