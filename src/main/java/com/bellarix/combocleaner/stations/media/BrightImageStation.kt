package com.bellarix.combocleaner.stations.media

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.stations.SettingsStation

/**
 * Too dark or too bright photos: mean grey level (0..255) outside a band that the brightness
 * sensitivity setting (-45..45) narrows; a higher sensitivity lists more photos.
 */
object BrightImageStation : BaseImageStation() {

    init {
        titleResId = R.string.BrightnessIssues
        noResultsResId = R.string.NoBrightnessIssuesFound
        mediaType = "bright"
        premium = true
    }

    override fun update() {
        val sensitivity = SettingsStation.settingsUiState.value.brightnessPhotosSensitivity
        val minimum = 40.0 + sensitivity / 2
        val maximum = 215.0 - sensitivity / 2
        publishItems { progress -> DemoApp.dbHandler()?.getBrightIssuesMedia(minimum, maximum, progress) }
    }
}
