/*
 * Callback that starts MediaStation's periodic media scan, passing 100.
 */
package com.bellarix.combocleaner.screens.media

import com.bellarix.combocleaner.stations.MediaStation

val MediaResultsScreenStartPeriodicScan: () -> Unit = {
    MediaStation.startPeriodicMediaScan(100)
}
