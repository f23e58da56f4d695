/*
 * Sets each app's batteryUsage to its percentage share of all internet bytes in the list; for
 * example, 30 of 120 bytes gives 25.0.
 */
package com.bellarix.combocleaner.utils

import com.bellarix.combocleaner.entities.InstalledApp

object BatteryUsageUtil {

    fun appendBatteryInfo(list: List<InstalledApp>){
        val totalInternetBytes = list.sumOf { it.totalInternetBytes }

        list.forEach {
            it.batteryUsage = 100.0 * it.totalInternetBytes /(totalInternetBytes)
        }
    }
}
