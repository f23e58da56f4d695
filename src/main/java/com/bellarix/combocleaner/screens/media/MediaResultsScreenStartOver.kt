/*
 * Callback that delegates to MediaStation.startOver() with no other logic.
 */
package com.bellarix.combocleaner.screens.media

import com.bellarix.combocleaner.stations.MediaStation

val MediaResultsScreenStartOver: () -> Unit = {
    MediaStation.startOver()
}
