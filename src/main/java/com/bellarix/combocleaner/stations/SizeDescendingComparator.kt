/*
 * Orders apps largest totalBytes first by swapping the arguments passed to compareValues.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.entities.InstalledApp

class SizeDescendingComparator : Comparator<InstalledApp> {
  override fun compare(a: InstalledApp, b: InstalledApp): Int =
    compareValues(b.totalBytes, a.totalBytes)
}
