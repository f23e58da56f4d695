/*
 * Holds the uninstaller's UI state in a StateFlow, lists the visible apps sorted for the active
 * tab, and keeps selection totals in step with the checked rows. Uninstalling is a chain of calls.
 * uninstallSelected zeroes the cleaned counters and removedApps, sets CLEANING and builds an
 * UninstallSelectedAction. clearSelected(index) then opens one system delete prompt per selected
 * app. Once the index runs past the selection, it subtracts removedApps from the results,
 * recomputes totals and advances the rate-app and ad counters. removedApps is the state shared
 * between the prompts and that final step.
 */
package com.bellarix.combocleaner.stations

import android.content.Intent
import android.net.Uri
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.InstalledApp
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.enums.UninstallerTabs
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.utils.AppRate
import com.bellarix.combocleaner.utils.Run
import com.bellarix.combocleaner.utils.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.locks.ReentrantLock

/**
 * Uninstaller: installed apps by title, rarely used first, or largest first; uninstalls the
 * selected ones one prompt at a time.
 */
object InstalledAppsStation : AppsStationBase() {
    init {
        screenRoute = Screen.UninstallerScreen.route
        titleResId = R.string.UninstallerStationTitle
        icon = R.drawable.ic_uninstaller
        onlyForSideMenu = false
    }

    private val _uiInstalledAppsState = MutableStateFlow(InstalledAppsStationUiState())
    val installedAppsUiState: StateFlow<InstalledAppsStationUiState> = _uiInstalledAppsState.asStateFlow()

    val scanLock = ReentrantLock()

    /**
     * Apps subtracted from the result list when clearSelected runs past the last selected index;
     * emptied by reset and at the start of each uninstallSelected run.
     */
    val removedApps: MutableList<InstalledApp> = mutableListOf()

    override fun reset() {
        super.reset()
        removedApps.clear()
        // Replaces the whole UI state, so the active tab also returns to its default.
        _uiInstalledAppsState.update { InstalledAppsStationUiState() }
    }

    override fun stop() {
        // Only a scan in progress is flagged to stop; in any other status just the base stop runs.
        if (currentStatus() == StationStatus.STARTED) mustStop = true
        super.stop()
    }

    override fun scan(scanFinishCallback: (() -> Unit)?) {
        updateStatus(StationStatus.STARTED)
        Run.launch(ScanCompletion(scanFinishCallback))
    }

    fun sortedList(tab: UninstallerTabs): List<InstalledApp> {
        // Each tab picks its own comparator; sortedWith is stable, so apps that compare equal keep
        // the order visibleApps returns.
        val comparator = when (tab) {
            UninstallerTabs.ALL_APPS -> TitleComparator()
            UninstallerTabs.RARELY_USED -> ThenByTitle1(TimesOpenedComparator())
            UninstallerTabs.BY_SIZE -> ThenByTitle2(SizeDescendingComparator())
        }
        return visibleApps().sortedWith(comparator)
    }

    fun getItemInfo(item: InstalledApp, tab: UninstallerTabs): String {
        return when (tab) {
            // For example, an app opened 3 times shows "3 " followed by the resource text.
            UninstallerTabs.RARELY_USED -> "${item.timesOpened} " + DemoApp.getResString(R.string.timesOpenedPerLastWeek)
            UninstallerTabs.ALL_APPS, UninstallerTabs.BY_SIZE -> item.totalBytes.toBytesString()
        }
    }

    fun setActiveTab(tab: UninstallerTabs) {
        // StateFlow would drop an equal value anyway; the check only skips building the copy.
        if (_uiInstalledAppsState.value.activeTab != tab) {
            _uiInstalledAppsState.update { it.copy(activeTab = tab) }
        }
    }

    fun selectionChanged() {
        val selected = currentResultList().filter { it.uiState.value.selected }
        updateSelectedCount(selected.size)
        updateSelectedBytes(selected.sumOf { it.totalBytes })
        // An empty result list never counts as all selected: 0 of 0 gives false.
        updateIsAllSelected(currentResultList().isNotEmpty() && selected.size == currentResultList().size)
    }

    fun uninstallSelected() {
        // Counters are zeroed before the chain starts, so the totals read in clearSelected's final
        // step cover only this run.
        updateCleanedCount(0)
        updateCleanedSize(0)
        removedApps.clear()
        updateStatus(StationStatus.CLEANING)
        UninstallSelectedAction()
    }

    /**
     * Prompts the uninstall of the index-th selected app (this app's own package excluded); after
     * the last one, removes the uninstalled apps from the results.
     */
    fun clearSelected(index: Int) {
        // The selection is recomputed on every call and leaves out this app's own package, so
        // index counts positions in that filtered list.
        val selected = currentResultList().filter {
            it.uiState.value.selected && it.uiState.value.packageName != DemoApp.packageName()
        }
        val activity = DemoApp.activity
        // With 3 selected apps, indices 0, 1 and 2 each open a prompt and index 3 reaches the
        // final step; a missing activity also goes straight to it.
        if (index < selected.size && activity != null) {
            val item = selected[index]
            val intent = Intent(Intent.ACTION_DELETE)
            intent.data = Uri.parse("package:${item.uiState.value.packageName}")
            // The activity-result launcher is started on the main thread, with a
            // ClearSelectedCallback that receives the item and its index; the return keeps the
            // final step from running for this index.
            Run.launchOnMainThread {
                activity.launchIntent(ClearSelectedCallback(item, index)).launch(intent)
            }
            return
        }
        // Set subtraction relies on InstalledApp equality to drop the apps collected in
        // removedApps.
        updateResultList(currentResultList() - removedApps.toSet())
        selectionChanged()
        updateResultInfo(currentResultList().size.toString())

        // Both counters grow by this run's cleaned count. Rating fires only when its counter is
        // strictly above the setting: with a setting of 5, a total of 6 rates and resets to 0.
        SharedPreferences.showAdAfterUninstallerCleaned += currentCleanedCount()
        SharedPreferences.rateAppAfterAppsUninstalled += currentCleanedCount()
        if (SharedPreferences.rateAppAfterAppsUninstalled > SharedPreferences.rateAppAfterAppsUninstalledSetting) {
            SharedPreferences.rateAppAfterAppsUninstalled = 0
            AppRate.rate()
        }
        // Only non-premium users past the threshold get an ad, and the counter resets only if
        // showAd accepts ClearSelectedFinish and returns true. Otherwise ClearSelectedFinish runs
        // directly and the counter keeps its value.
        if (SharedPreferences.showAdAfterUninstallerCleaned > SharedPreferences.showAdAfterUninstallerCleanedSetting
            && !MainActivity.mainActivityUiState.value.premium
            && DemoApp.activity?.adsController?.showAd(ClearSelectedFinish) == true) {
            SharedPreferences.showAdAfterUninstallerCleaned = 0
        } else {
            ClearSelectedFinish()
        }
    }
}
