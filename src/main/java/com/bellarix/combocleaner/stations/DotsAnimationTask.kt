/*
 * A timer task that, on each tick, chooses the status text for the media results screen and
 * advances the dots animation while analysis is active. It returns early when MediaStation reports
 * that no screen update is needed. The text is the first match among pending media, worker
 * activity, battery level and storage. Otherwise it falls back to an empty message that depends on
 * orientation.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.enums.CcOrientation
import com.bellarix.combocleaner.utils.DeviceInfo
import com.bellarix.combocleaner.workers.MediaWorker
import java.util.TimerTask
import kotlinx.coroutines.flow.update

class DotsAnimationTask(
    private val analysisInProgressText: String,
    private val batteryLowerThan50Text: String,
    private val batteryLowerThan15Text: String,
    private val lowStorageText: String,
    private val emptyPortrait: String,
    private val emptyLandscape: String
) : TimerTask() {
    override fun run() {
        // A throwing check is treated as "no update", so the exception never escapes run and
        // cannot end the Timer thread.
        try {
            if (!MediaStation.shouldUpdateMediaScreen()) return
        } catch (ex: Exception) {
            return
        }
        val deviceInfo = DeviceInfo
        val lowStorage = deviceInfo.freeMem < 200000000
        // Media is still pending unless nothing is left to check and all media has been added
        val pendingMedia = !((DemoApp.dbHandler()?.getMediaCountForSimilarityCheck() ?: 0L) <= 0L && MediaStation._uiMediaState.value.allMediaAdded)
        val mediaWorkerRunning = MediaWorker.mediaWorkerUiState.value.running || MediaStation._uiMediaState.value.fetchingResults
        val batteryHighEnough = deviceInfo.batteryLevel > 50f
        // Medium means above MIN_BATTERY_LEVEL but not above 50. Low means at or below
        // MIN_BATTERY_LEVEL. So with a minimum of 15, a level of 30 is medium and 15 is low.
        val batteryMediumEnough = !batteryHighEnough && deviceInfo.batteryLevel > MediaWorker.MIN_BATTERY_LEVEL
        val batteryLowEnough = deviceInfo.batteryLevel <= MediaWorker.MIN_BATTERY_LEVEL
        MediaStation._uiMediaState.update {
            // The order matters: the first two texts need the worker running, while the
            // low-battery and low-storage texts do not. For example, pending media, a stopped
            // worker and level 10 against a minimum of 15 gives batteryLowerThan15Text.
            it.copy(
                resultsScreenText = if (pendingMedia && mediaWorkerRunning && batteryHighEnough)
                    analysisInProgressText
                else if (pendingMedia && mediaWorkerRunning && batteryMediumEnough)
                    batteryLowerThan50Text
                else if (pendingMedia && batteryLowEnough)
                    batteryLowerThan15Text
                else if (pendingMedia && lowStorage)
                    lowStorageText
                else if (MainActivity.mainActivityUiState.value.orientation == CcOrientation.LANDSCAPE) emptyLandscape else emptyPortrait
            )
        }
        // The dots advance only while the worker runs or results are being fetched, even when an
        // empty message is shown.
        if (mediaWorkerRunning) MediaStation.updateDots()
    }
}
