/*
 * Returns the wrapped comparator's result unless it is zero; ties fall back to case-sensitive
 * title order, so "B" sorts before "a".
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.entities.InstalledApp

class TitleTieBreakerComparator2(private val previous: Comparator<InstalledApp>) :
    Comparator<InstalledApp> {
    override fun compare(o1: InstalledApp, o2: InstalledApp): Int {
        val ret = previous.compare(o1, o2)
        if (ret == 0) {
            return o1.uiState.value.title.compareTo(o2.uiState.value.title)
        }
        return ret
    }
}
