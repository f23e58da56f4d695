/*
 * Runs one booster scan under BoosterStation.scanLock. It zeroes the counts and texts, runs the
 * shared app scan, and shows RAM usage as a percentage. It then marks the results ready and
 * publishes the result count before invoking the optional callback. A stop requested during the
 * scan takes effect only after all that, when mustStop is cleared and the station returns to IDLE.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.extensions.format
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.utils.CcUtils
import com.bellarix.combocleaner.utils.DeviceInfo
import kotlin.concurrent.withLock
import kotlinx.coroutines.flow.update

internal class BoosterStationScanAction(private val callBack: (() -> Unit)?) : () -> Unit {

    override fun invoke() {
        BoosterStation.scanLock.withLock {
            BoosterStation._uiBoosterState.update { oldState -> oldState.copy(resultsCount = 0) }
            BoosterStation.updateCleanedCount(0)
            BoosterStation.updateResultInfo("")
            BoosterStation.updateCurrentStatusResId(R.string.EmptyString)
            BoosterStation.baseUpdate(Screen.BoosterScreen.route)
            // A progressRam of 0.634 becomes 63.4, which is formatted with no decimals and
            // followed by a % sign.
            BoosterStation.updateResultInfo((DeviceInfo.deviceInfoUiState.value.progressRam * 100).format(0) + "%")
            BoosterStation.selectionChanged()
            CcUtils.firebaseSetCustomKeys("BoosterScanStarted", false)
            BoosterStation.updateStatus(StationStatus.RESULTS)
            BoosterStation._uiBoosterState.update { oldState ->
                oldState.copy(resultsCount = BoosterStation.currentResultList().size)
            }
            callBack?.invoke()
            // Checked only after the results and callback are delivered, so a stopped scan still
            // briefly shows RESULTS before it resets to IDLE.
            if (BoosterStation.mustStop) {
                BoosterStation.mustStop = false
                BoosterStation.updateStatus(StationStatus.IDLE)
                BoosterStation.updateResultInfo("")
            }
        }
    }
}
