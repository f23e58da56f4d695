package com.bellarix.combocleaner.stations.media

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.stations.SettingsStation

/**
 * Blurry photos: variance of the Laplacian below a border that the blurriness sensitivity setting
 * (-45..45) moves; a higher sensitivity lists more photos.
 */
object BadQualityImageStation : BaseImageStation() {

    init {
        titleResId = R.string.BadQualityStationTitle
        noResultsResId = R.string.NoBadQualityPhotosFound
        mediaType = "blur"
        premium = true
    }

    override fun update() {
        val blurBorder = 100.0 + 2 * SettingsStation.settingsUiState.value.blurrinessPhotosSensitivity
        publishItems { progress -> DemoApp.dbHandler()?.getBlurryMedia(blurBorder, progress) }
    }
}
