/*
 * Recomputes the cutoff from the clock on each update and hands it, with the progress callback, to
 * the database query whose result is published.
 */
package com.bellarix.combocleaner.stations.media

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.stations.SettingsStation

/**
 * Photos last modified before the age set in Settings (modification dates are seconds).
 */
object OldImageStation : BaseImageStation() {

    init {
        titleResId = R.string.OldImagageTitle
        noResultsResId = R.string.NoOldPhotosFound
        mediaType = "old"
    }

    override fun update() {
        // Milliseconds divided by 1000 match the age's seconds: a clock of 10,000,000 s minus a
        // one-day age of 86,400 s gives a cutoff of 9,913,600.
        val maxModificationDate = System.currentTimeMillis() / 1000 -
                SettingsStation.settingsUiState.value.oldPhotosAge.inWholeSeconds
        publishItems { progress -> DemoApp.dbHandler()?.getOldMedia(maxModificationDate, progress) }
    }
}
