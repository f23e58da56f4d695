/*
 * Orders apps by notifications fired, most first, by comparing the second argument against the
 * first.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.entities.InstalledApp

class NotificationsFiredDescendingComparator : Comparator<InstalledApp> {
    override fun compare(o1: InstalledApp, o2: InstalledApp): Int {
        return o2.notificationsFired.compareTo(o1.notificationsFired)
    }
}
