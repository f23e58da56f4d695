/*
 * Calls MediaStation.setStopUpdate(true) when its DisposableEffect leaves composition or restarts.
 */
package com.bellarix.combocleaner.screens.media

import androidx.compose.runtime.DisposableEffectResult
import com.bellarix.combocleaner.stations.MediaStation

class MediaResultsScreenDisposeEffect: DisposableEffectResult {
    override fun dispose() {
        MediaStation.setStopUpdate(true)
    }
}
