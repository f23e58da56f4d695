/*
 * Holds one installed package's storage, usage, battery and notification figures, and turns taps
 * into updates of the UI state inherited from CleanerResultItem. On the notifications tab, a tap
 * toggles notificationsDisabled and then passes the app to BoosterStation. On any other tab it
 * toggles selection, but system apps stay unselected and show a toast. The icon loads through
 * IconGetter and lands in the same state.
 */
package com.bellarix.combocleaner.entities

import android.graphics.drawable.Drawable

import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.BoosterTabs
import com.bellarix.combocleaner.stations.BoosterStation
import com.bellarix.combocleaner.utils.IconGetter
import com.bellarix.combocleaner.utils.ToastHelper

import kotlinx.coroutines.flow.update

class InstalledApp : CleanerResultItem() {
    public var orgTitle: String = ""
    public var system: Boolean = false
    public var dataBytes: Long = 0
    public var appBytes: Long = 0
    public var cacheBytes: Long = 0
    public var timesOpened: Long = 0
    public var lastTimeUsed: Long = 0
    public var icon: Drawable? = null
    public var totalInternetBytes: Long = 0
    public var totalBytes: Long = 0
    public var stopped: Boolean = true
    public var visibleCacheBytes: Long = 0
    public var notificationsBlockedCount: Long = 0
    public var notificationsFired: Long = 0
    public var appNotifications: AppNotifications? = null
    public var totalTimeInForeground: Long = 0
    public var batteryUsage: Double = 0.0


    fun clickAction(boosterTabs: BoosterTabs) {
        if (boosterTabs == BoosterTabs.NOTIFICATIONS) {
            _uiState.update { oldValue ->
                oldValue.copy(
                    notificationsDisabled = !oldValue.notificationsDisabled
                )
            }
            // Runs after the update, so the app passed in already carries the toggled
            // notificationsDisabled value.
            BoosterStation.notificationBlockedChanged(this)
        } else {
            _uiState.update { oldValue ->
                if (system) {
                    // System apps can't be selected
                    ToastHelper.showToast(R.string.BoosterAppKeepsSystemStable)
                    // Forces false rather than keeping the old value, so a system app that was
                    // somehow selected becomes unselected.
                    oldValue.copy(
                        selected = false
                    )
                } else
                    oldValue.copy(
                        selected = !oldValue.selected
                    )
            }
        }
    }


    fun loadIcon() {
        // The loaded image goes into img through the same state flow, so anything observing
        // uiState gets it without a separate refresh.
        IconGetter.loadIcon(uiState.value.packageName) {
            _uiState.update { oldValue ->
                oldValue.copy(
                    img = it
                )
            }
        }
    }
}
