package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.utils.StorageUsageUtil

object SaveToCleanJob: () -> Unit {
    override fun invoke() {
        var statsLoaded = false
        StorageUsageUtil.loadStats(Screen.CleanerScreen.route) {
            CleanerStation.updateSaveToClean()
            statsLoaded = true
        }

        // Blocks this thread, polling every 10 ms until loadStats calls back. Without a callback
        // it never returns.
        while (!statsLoaded) {
            Thread.sleep(10)
        }
    }
}
