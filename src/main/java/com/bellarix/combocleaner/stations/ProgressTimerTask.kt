/*
 * Publishes overall scan progress as a weighted sum of per-job progress, with duplicates weighted
 * 0.65. The result never falls below the current value, and it is nudged by 0.0003 when it would
 * stay equal. It is capped at 1.0.
 */
package com.bellarix.combocleaner.stations

import java.util.TimerTask

class ProgressTimerTask: TimerTask() {
    override fun run() {
        (
                (CleanerStation.downloadsProgress * 0.05)
                + (CleanerStation.duplicatesProgress * 0.65)
                + (CleanerStation.emptyFolderProgress * 0.10)
                + (CleanerStation.thumbnailsProgress * 0.10)
                + (CleanerStation.visibleCacheProgress * 0.02)
                + (CleanerStation.hiddenCacheProgress * 0.02)
                + (CleanerStation.installedAppsProgress * 0.05)
        ).let {
            if (it < CleanerStation.currentProgress()) {
                CleanerStation.currentProgress()
            } else {
                it
            }
        }.let {
            // guarantee progress bar change
            if (it == CleanerStation.currentProgress()) {
                (CleanerStation.currentProgress() + 0.0003)
            } else {
                it
            }
        }.let {
            // The weights sum to 0.99, so with every job at 1.0 only the nudges move progress past
            // 0.99. This cap stops them at 1.0.
            if (it > 1.0) {
                1.0
            } else {
                it
            }
        }.also {
            CleanerStation.updateProgress(it)
        }
    }
}
