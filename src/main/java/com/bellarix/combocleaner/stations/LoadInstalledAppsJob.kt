/*
 * Loads installed apps, reporting progress through SetInstalledAppsProgress. It then forces that
 * progress to 1.0 and appends storage info to the loaded apps.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.utils.AppsUtils
import com.bellarix.combocleaner.utils.StorageUsageUtil

object LoadInstalledAppsJob: () -> Unit {
    override fun invoke() {
        CleanerStation.installedApps = AppsUtils.getInstalledApps(
            false, SetInstalledAppsProgress
        )
        CleanerStation.installedAppsProgress = 1.0
        StorageUsageUtil.appendStorageInfo(CleanerStation.installedApps)
    }
}
