/*
 * Runs a combined scan across the featureItems not flagged onlyForSideMenu, once notification,
 * usage and storage permissions are granted. start() ignores repeat calls through a busy flag,
 * marks this station STARTED under a lock, and asks each idle item to scan. It then polls
 * checkStatus, first after 1 s and then every 500 ms. The combined status becomes FINISHED once no
 * such item reports STARTED.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.entities.AntivirusItem
import com.bellarix.combocleaner.entities.featureItems
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.utils.Run
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object ComboStation : StationBase<AntivirusItem>() {

    /**
     * Set on entry to start and cleared only when a permission callback finishes, so calls made in
     * between are ignored.
     */
    private var busy = false

    fun start() {
        if (busy) return
        busy = true
        try {

            PermissionsStation.requestPermissions(arrayOf(
                PermissionType.NOTIFICATIONS,
                PermissionType.USAGE,
                PermissionType.STORAGE
            ), Screen.Dashboard.route, grantedCallback = {
                Run.launch {
                    scanLock.withLock {
                        // Checked again inside the lock so that a second granted callback cannot
                        // begin the run twice.
                        if (currentStatus() != StationStatus.STARTED) {

                            updateStatus(StationStatus.STARTED)

                            for (featureItem in featureItems.filter { !it.onlyForSideMenu }) {
                                // Items already scanning or cleaning are left alone rather than
                                // asked to scan again.
                                if ((featureItem.baseUiState.value as StationUiState).status != StationStatus.STARTED &&
                                    (featureItem.baseUiState.value as StationUiState).status != StationStatus.CLEANING
                                ) {
                                    featureItem.scan()
                                }
                            }
                            Run.after(1_000) { checkStatus() }
                        }
                    }
                    busy = false
                }
            }, deniedCallback = {
                busy = false
            })
        } catch (e: Exception) {
        }
    }

    private val scanLock = ReentrantLock()

    private fun isAtLeastOneStationStarted(): Boolean {
        return featureItems.filter { !it.onlyForSideMenu }
            .any { (it.baseUiState.value as StationUiState).status == StationStatus.STARTED }
    }

    /**
     * Unlike the private check above, this also counts CLEANING as busy.
     */
    fun isAtLeastOneStationBusy(): Boolean {
        return featureItems.filter { !it.onlyForSideMenu }.any {
            (it.baseUiState.value as StationUiState).status == StationStatus.STARTED ||
                    (it.baseUiState.value as StationUiState).status == StationStatus.CLEANING
        }
    }

    private fun checkStatus() {
        when (currentStatus()) {
            StationStatus.STARTED -> {
                // CLEANING items do not keep the combined run open. For example, one STARTED and
                // two FINISHED keeps STARTED, while all FINISHED or CLEANING gives FINISHED.
                if (!isAtLeastOneStationStarted()) {
                    updateStatus(StationStatus.FINISHED)
                }
            }

            else -> {}
        }
        // Polling continues every 500 ms until the status leaves STARTED, whether it is changed
        // here or elsewhere.
        if(currentStatus() == StationStatus.STARTED) {
            Run.after(500) {
                checkStatus()
            }
        }
    }
}
