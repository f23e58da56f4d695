/*
 * Orders apps by battery usage, highest first, by swapping the operands of compareTo.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.entities.InstalledApp

class BatteryUsageDescendingComparator : Comparator<InstalledApp> {
    override fun compare(o1: InstalledApp, o2: InstalledApp): Int {
        return o2.batteryUsage.compareTo(o1.batteryUsage)
    }
}
