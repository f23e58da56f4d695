/*
 * Runs the cleaning pass. It clears visible cache, thumbnails, empty folders, downloads and
 * duplicates in that order, with short pauses, and rechecks duplicates and downloads against the
 * removed paths. It then drops empty groups. On a stop request it resets; otherwise it renumbers
 * the results, adds the cleaned bytes to the ad and rate counters and sets the final status,
 * possibly after an ad.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.utils.CcUtils
import com.bellarix.combocleaner.utils.SharedPreferences

object ClearStationTask: () -> Unit {
    override fun invoke() {
        Thread.sleep(10)
        CleanerStation.clearVisibleCache()

        Thread.sleep(10)
        CleanerStation.clearThumbs()

        Thread.sleep(10)
        CleanerStation.clearEmptyFolders()

        Thread.sleep(10)
        CleanerStation.clearDownloads()

        Thread.sleep(10)
        CleanerStation.clearDuplicateFiles()

        // The removed paths are snapshotted as a set before both checks run. The list and the set
        // are emptied once the checks finish.
        CleanerStation.removedPathsSet = CleanerStation.removedPathsList.toSet()
        CleanerStation.checkDuplicateFiles()
        CleanerStation.checkDownloads()

        Thread.sleep(10)

        CleanerStation.removedPathsList.clear()
        CleanerStation.removedPathsSet = setOf()

        CleanerStation.considerationItem?.also {
            // The comparison with true means a null state or list leaves the group in place. Only
            // an empty list removes it.
            if (it.uiState?.value?.items?.isEmpty() == true) {
                CleanerStation.updateResultList(CleanerStation.currentResultList() - it)
            }
        }
        CleanerStation.safeToCleanItem?.also {
            if (it.uiState?.value?.items?.isEmpty() == true) {
                CleanerStation.updateResultList(CleanerStation.currentResultList() - it)
            }
        }

        // On a stop, the flag is cleared and the station goes IDLE and resets, which skips all
        // result bookkeeping.
        if (CleanerStation.mustStop) {
            CleanerStation.mustStop = false
            CleanerStation.updateStatus(StationStatus.IDLE)
            CleanerStation.reset()
        } else {
            // Results are sorted by their current id, then each id is rewritten as its position;
            // for example, ids 3 and 7 become 0 and 1.
            CleanerStation.updateResultList(
                CleanerStation.currentResultList().sortedBy { (it.uiState.value).id }
            )
            CleanerStation.currentResultList().forEachIndexed { index, cleanerResultItem ->
                cleanerResultItem.id = index.toString()
                cleanerResultItem.updateDescription()
                cleanerResultItem.updateDescription()
            }

            CleanerStation.genFlatResultsList()

            SharedPreferences.showAdAfterCleanerCleaned =
                SharedPreferences.showAdAfterCleanerCleaned + CleanerStation.currentCleanedSize()
            SharedPreferences.rateAppAfterCleanerCleaned =
                SharedPreferences.rateAppAfterCleanerCleaned + CleanerStation.currentCleanedSize()

            CleanerStation.updateProgress(1.0)

            // An ad is tried only when the accumulated bytes exceed the setting and the user isn't
            // premium. If showAd returns true, the counter resets and ClearAfterAdCallback sets
            // the status; otherwise the status is set here.
            if (SharedPreferences.showAdAfterCleanerCleaned
                > SharedPreferences.showAdAfterCleanerCleanedSetting
                && !MainActivity.mainActivityUiState.value.premium) {
                if (DemoApp.activity?.adsController?.showAd(ClearAfterAdCallback) == true) {
                    SharedPreferences.showAdAfterCleanerCleaned = 0
                } else {
                    CleanerStation.selectionChanged()
                    CleanerStation.updateStatus(
                        if (CleanerStation.currentResultList().isEmpty())
                            StationStatus.FINISHED
                        else
                            StationStatus.RESULTS
                    )
                }
            } else {
                // Premium users get the ad counter zeroed. Only this branch calls rateApp.
                SharedPreferences.showAdAfterCleanerCleaned =
                    if (MainActivity.mainActivityUiState.value.premium) 0
                    else SharedPreferences.showAdAfterCleanerCleaned

                CleanerStation.selectionChanged()
                CleanerStation.updateStatus(
                    if (CleanerStation.currentResultList().isEmpty())
                        StationStatus.FINISHED
                    else
                        StationStatus.RESULTS
                )

                CleanerStation.rateApp()
            }
            // Records in the Firebase custom keys that clearing is no longer running.
            CcUtils.firebaseSetCustomKeys("CleanerClearStarted", false)
        }
    }
}
