/*
 * Lists installed apps for four views (notifications, battery, network, times opened), keeps the
 * blocked flag of each app's notifications, and force-stops the selected apps through the system
 * Settings screens. The scan, the clear step and the notification save run as background actions.
 * killSelectedAppsAccessibility() starts killNext(), which handles one app per step, waits for the
 * screen automation's result, then calls itself with the next index. mustStop, set by stop(), ends
 * that chain early and sends the station back to IDLE, while a normal end leaves FINISHED with the
 * stopped apps removed.
 */
package com.bellarix.combocleaner.stations

import android.content.Intent
import android.net.Uri
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.accessibility.accessibilityServiceActions.BackToAppNavigator
import com.bellarix.combocleaner.accessibility.accessibilityServiceActions.ScreensOpener
import com.bellarix.combocleaner.entities.AppNotifications
import com.bellarix.combocleaner.entities.InstalledApp
import com.bellarix.combocleaner.entities.NotificationData
import com.bellarix.combocleaner.enums.BoosterTabs
import com.bellarix.combocleaner.enums.NotificationType
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.extensions.format
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.utils.CcUtils
import com.bellarix.combocleaner.utils.NotificationsUtil
import com.bellarix.combocleaner.utils.Run
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.locks.ReentrantLock

/**
 * Booster: apps by notifications fired, battery drain, network use and times opened; blocks an
 * app's notifications and closes (force-stops) the selected apps through the Settings screens.
 */
object BoosterStation : AppsStationBase() {
    init {
        screenRoute = Screen.BoosterScreen.route
        titleResId = R.string.Booster
        icon = R.drawable.ic_booster
        onlyForSideMenu = false
    }

    /**
     * Holds the active tab on top of the base station state; reset() puts it back to defaults.
     */
    internal val _uiBoosterState = MutableStateFlow(BoosterUiState())
    val boosterUiState: StateFlow<BoosterUiState> = _uiBoosterState.asStateFlow()

    val scanLock = ReentrantLock()

    /**
     * The base reset runs first, and then the booster state is replaced, so the tab choice is
     * reset as well.
     */
    override fun reset() {
        super.reset()
        _uiBoosterState.update { BoosterUiState() }
    }

    /**
     * Raises mustStop both while scanning and while cleaning; killNext() checks it before each
     * app.
     */
    override fun stop() {
        if (currentStatus() == StationStatus.STARTED || currentStatus() == StationStatus.CLEANING) mustStop = true
        super.stop()
    }

    /**
     * STARTED is set on the calling thread before the background action starts. Unlike the
     * antivirus scan, there is no check for a scan already running.
     */
    override fun scan(scanFinishCallback: (() -> Unit)?) {
        updateStatus(StationStatus.STARTED)
        Run.launch(BoosterStationScanAction(scanFinishCallback))
    }

    /**
     * Returns a new list sorted with the tab's comparator; the list from visibleApps() is not
     * reordered.
     */
    fun sortedList(tab: BoosterTabs): List<InstalledApp> {
        val comparator = when (tab) {
            BoosterTabs.NOTIFICATIONS -> TitleTieBreakerComparator1(NotificationsFiredDescendingComparator())
            BoosterTabs.BATTERY_DRAINER -> TitleTieBreakerComparator2(BatteryUsageDescendingComparator())
            BoosterTabs.NETWORK_USAGE -> TitleTieBreakerComparator3(InternetBytesDescendingComparator())
            BoosterTabs.TIMES_OPENED -> TitleTieBreakerComparator4(TimesOpenedComparator())
        }
        return visibleApps().sortedWith(comparator)
    }

    /**
     * Builds the label for each tab: a notification count, the battery share with one decimal and
     * "%", network bytes as a size string, or times opened.
     */
    fun getItemInfo(item: InstalledApp, tab: BoosterTabs): String {
        return when (tab) {
            BoosterTabs.NOTIFICATIONS -> "${item.notificationsFired} " + DemoApp.getResString(R.string.notifications)
            BoosterTabs.BATTERY_DRAINER -> item.batteryUsage.format(1) + "%"
            BoosterTabs.NETWORK_USAGE -> item.totalInternetBytes.toBytesString()
            BoosterTabs.TIMES_OPENED -> "${item.timesOpened} " + DemoApp.getResString(R.string.timesOpenedPerLastWeek)
        }
    }

    fun activeTabChanged(tab: BoosterTabs) {
        if (_uiBoosterState.value.activeTab != tab) {
            _uiBoosterState.update { it.copy(activeTab = tab) }
        }
    }

    /**
     * The selected bytes are the sum of totalBytes over the selected apps.
     */
    fun selectionChanged() {
        val selected = currentResultList().filter { it.uiState.value.selected }
        updateSelectedCount(selected.size)
        updateSelectedBytes(selected.sumOf { it.totalBytes })
        updateIsAllSelected(currentResultList().isNotEmpty() && selected.size == currentResultList().size)
    }

    /**
     * Stores the blocked flag of the app's notifications; the notification listener reads it.
     */
    fun notificationBlockedChanged(app: InstalledApp) {
        // An app without a notifications record gets a new one with its package name and title.
        val notifications = app.appNotifications ?: AppNotifications().apply {
            packageName = app.uiState.value.packageName
            name = app.orgTitle
        }
        // The flag is taken from the app's UI state, so the toggle has to be updated before this
        // call.
        notifications.disabled = app.uiState.value.notificationsDisabled
        // The record is stored back on the app, so later changes reuse the same object.
        app.appNotifications = notifications
        Run.launch(BoosterStationSaveNotificationAction(notifications))
    }

    /**
     * The counters are zeroed and CLEANING is set before the background clear action runs.
     */
    fun clear() {
        updateCleanedCount(0)
        updateCleanedSize(0)
        updateStatus(StationStatus.CLEANING)
        Run.launch(BoosterStationClearAction)
    }

    /**
     * Force-stops the selected apps one by one (app details -> Force stop -> OK), then returns to
     * the app. A "please don't touch" notification stays up meanwhile.
     */
    fun killSelectedAppsAccessibility() {
        CcUtils.firebaseSetCustomKeys("BoosterKillStarted", true)
        NotificationsUtil.sendNotification(
            NotificationData(
                DemoApp.context,
                NotificationType.FORCE_CLOSE,
                DemoApp.getResString(R.string.BoosterClearingNotificationTitle),
                DemoApp.getResString(R.string.Close)
            )
        )
        // System apps are never force-stopped, even if they are selected.
        val apps = currentResultList().filter { it.uiState.value.selected && !it.system }
        killNext(apps, 0)
    }

    private fun killNext(apps: List<InstalledApp>, index: Int) {
        // The chain ends after the last app, or at the next step once stop() has set mustStop; the
        // remaining apps are then skipped.
        if (index >= apps.size || mustStop) {
            // Everything below runs only after the navigator has brought the user back to this
            // app.
            BackToAppNavigator {
                NotificationsUtil.closeNotification(NotificationType.FORCE_CLOSE)
                CcUtils.firebaseSetCustomKeys("BoosterKillStarted", false)
                // A stopped run returns to IDLE through startOver(), which discards what was
                // counted so far.
                if (mustStop) {
                    mustStop = false
                    startOver()
                } else {
                    // The selection count is set to the apps stopped: the exit page reports it as the apps closed.
                    updateResultList(currentResultList().filter { it.uiState.value.selected.not() || it.system || !it.stopped })
                    updateSelectedCount(currentCleanedCount())
                    updateProgress(1.0)
                    updateStatus(StationStatus.FINISHED)
                }
            }
            return
        }
        val app = apps[index]
        // Opens the system app-details page for the package as a new task, clearing any activities
        // above it.
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            data = Uri.parse("package:${app.uiState.value.packageName}")
        }
        // The button labels come from CcUtils.getSettingsTranslation for "force_stop" and
        // "dlg_ok", so the automation matches the device's language.
        val forceStopText = CcUtils.getSettingsTranslation("force_stop")
        val okText = CcUtils.getSettingsTranslation("dlg_ok")
        // ScreensOpener opens the intent, taps Force stop, then OK; only a reported success marks
        // the app as stopped and counts its size.
        ScreensOpener(listOf(intent, forceStopText, okText)) { success, _ ->
            if (success) {
                app.stopped = true
                updateCleanedSize(currentCleanedSize() + app.totalBytes)
                updateCleanedCount(currentCleanedCount() + 1)
            }
            // The next app is tried whether or not this one succeeded.
            killNext(apps, index + 1)
        }
    }
}
