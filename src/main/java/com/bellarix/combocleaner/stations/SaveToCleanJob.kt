package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.utils.StorageUsageUtil

object SaveToCleanJob: () -> Unit {
    override fun invoke() {
        var statsLoaded = false
        StorageUsageUtil.loadStats(Screen.CleanerScreen.route) {
            // The storage managers exist only now, so the apps get their cache bytes here.
            StorageUsageUtil.appendStorageInfo(CleanerStation.installedApps)
            CleanerStation.updateSaveToClean()
            statsLoaded = true
        }

        // Blocks this thread, polling every 10 ms until loadStats calls back (granted or denied).
        while (!statsLoaded) {
            Thread.sleep(10)
        }
    }
}
