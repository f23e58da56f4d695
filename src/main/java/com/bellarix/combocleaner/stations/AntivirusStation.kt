/*
 * Runs the antivirus scan through the scanner SDK, collects the threats it reports plus
 * notifications that link to malicious sites, and removes the selected threats. scan() stores the
 * finish callback, starts ScanAll with the shared scanCallback, and every path ends in
 * finishScan(), which sets the results and final status. The mustStop flag links stop() to
 * finishScan(): when it is set, the scan's results are thrown away. clear() handles notification
 * threats first, then calls removeNext() once per item, either deleting a file or waiting for one
 * uninstall prompt before moving on. The protection switches write the preference before they call
 * the SDK.
 */
package com.bellarix.combocleaner.stations

import android.app.Notification
import android.content.Intent
import android.net.Uri
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.NotificationListener
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.accessibility.ChromeNotificationsNew
import com.bellarix.combocleaner.entities.AntivirusItem
import com.bellarix.combocleaner.entities.CurrentItem
import com.bellarix.combocleaner.entities.CurrentItemType
import com.bellarix.combocleaner.enums.CleanerResultType
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.extensions.isPackageInstalled
import com.bellarix.combocleaner.extensions.toTimeString
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.utils.CcUtils
import com.bellarix.combocleaner.utils.Run
import com.bellarix.combocleaner.utils.SharedPreferences
import com.lantavia.scanner.IResponseScan
import com.lantavia.scanner.ResultInfo
import com.lantavia.scanner.Scanner
import com.lantavia.websecurity.WebSecurity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.io.File

/**
 * Antivirus: scans apps and storage through the scanner SDK and lists the threats; switches the
 * real-time (on-install / on-mount) and web protection, which are premium features.
 */
object AntivirusStation : StationBase<AntivirusItem>() {
    init {
        screenRoute = Screen.AntivirusScreen.route
        titleResId = R.string.Antivirus
        icon = R.drawable.ic_antivirus
        onlyForSideMenu = false
        // The last scan date outlives the process, so background scans keep their interval.
        updateLastScanDate(SharedPreferences.lastAntivirusScanDate)
    }

    // Result codes of the scanner: 0 clean, 1 malware, 2 aggressive adware, 4 adware, 8 PUA. Any
    // other code is an error of the whole request (e.g. no licence or no connection).
    private val scanResultCodes = setOf(0, 1, 2, 4, 8)

    /**
     * Holds the antivirus-only UI state (elapsed time, counts, protection switches) next to the
     * base station state; reset() puts it back to defaults.
     */
    private val _uiAntivirusState = MutableStateFlow(AntivirusUiState())
    val antivirusUiState: StateFlow<AntivirusUiState> = _uiAntivirusState.asStateFlow()

    /**
     * Clears the results, counters and progress but leaves the status and result info alone;
     * startOver() sets those as well.
     */
    override fun reset() {
        updateResultList(emptyList())
        updateSelectedCount(0)
        updateSelectedBytes(0)
        updateCleanedCount(0)
        updateCleanedSize(0)
        updateNoInternet(false)
        clearProgress()
        _uiAntivirusState.update { AntivirusUiState() }
    }

    /**
     * Only a running scan is told to stop: mustStop is set first, so that when finishScan() runs
     * it discards the results and returns to IDLE. The scanner's exceptions are swallowed, so
     * stopping never throws.
     */
    override fun stop() {
        if (currentStatus() == StationStatus.STARTED) {
            mustStop = true
            try {
                Scanner.getInstance().StopScan(scanCallback)
            } catch (_: Exception) {
            }
        }
        super.stop()
    }

    override fun startOver() {
        reset()
        updateResultInfo("")
        updateStatus(StationStatus.IDLE)
    }

    /**
     * Set by scan() and called at the end of finishScan() on both the stopped and the normal path.
     * It is not cleared afterwards.
     */
    private var scanFinished: (() -> Unit)? = null
    /**
     * Start of the current scan in milliseconds; each progress call shows the time since then.
     */
    private var scanStartTime = 0L

    /**
     * A single callback object is passed to both ScanAll and StopScan.
     */
    private val scanCallback = object : IResponseScan {
        override fun ResponseScanInProgress(actionType: Int, packageAnalyzed: String?, progress: Int) {
            // Scales the scanner's percent to 0.0..1.0, e.g. 45 -> 0.45.
            updateProgress(progress / 100.0)
            // A null path leaves the current item as it was.
            packageAnalyzed?.also { path ->
                updateCurrentItem(CurrentItem().apply { update(path, CurrentItemType.Antivirus) })
            }
            // The elapsed time is computed again on every progress call, so it only advances while
            // the scanner reports.
            _uiAntivirusState.update { it.copy(time = (System.currentTimeMillis() - scanStartTime).toTimeString()) }
        }

        // The scanner reports its counts before each progress call.
        override fun ResponseScanInProgress(scannedCount: Int, toScanCount: Int) {
            _uiAntivirusState.update { it.copy(scannedItemsCount = scannedCount) }
        }

        override fun ResponseScanFinished(resultScan: ArrayList<ResultInfo>?) {
            // A null result list counts as an empty one: no threats and no failure.
            finishScan(resultScan ?: arrayListOf())
        }
    }

    private fun finishScan(results: List<ResultInfo>) {
        // Clears the key that scan() set, before the stopped check, so it is reset on every path.
        CcUtils.firebaseSetCustomKeys("AntivirusScanStarted", false)
        // A stopped scan ends in IDLE with no results, and the finish callback still runs.
        if (mustStop) {
            mustStop = false
            startOver()
            scanFinished?.invoke()
            return
        }
        // One entry with a code outside the set marks the whole scan failed, e.g. the -1 entry
        // that scan() adds when the scanner throws.
        val failed = results.any { it.result !in scanResultCodes }
        updateNoInternet(failed)
        // Threats are the entries with a known non-zero code; failed entries are left out. For
        // example, codes [0, 1, 4, -1] give two threats and failed = true.
        val threats = results.filter { it.result != 0 && it.result in scanResultCodes }.map { AntivirusItem(it) } +
                notificationThreats()
        updateResultList(threats)
        _uiAntivirusState.update { it.copy(itemsCount = threats.size) }
        // The result info is the threat count as text, or empty when there are none.
        updateResultInfo(if (threats.isEmpty()) "" else threats.size.toString())
        // Only a complete scan stores the new date; a failed one keeps the previous date in memory
        // and in preferences.
        if (!failed) {
            val now = System.currentTimeMillis()
            updateLastScanDate(now)
            SharedPreferences.lastAntivirusScanDate = now
        }
        updateCurrentStatusResId(if (failed) R.string.ScanIncomplete else R.string.ScanCompleted)
        updateProgress(1.0)
        // The status depends on threats alone, so a failed scan with no threats ends as
        // EMPTY_RESULT with the ScanIncomplete text.
        updateStatus(if (threats.isEmpty()) StationStatus.EMPTY_RESULT else StationStatus.RESULTS)
        scanFinished?.invoke()
    }

    /**
     * Notifications shown whose link, the site a browser names as the notification's sub text, is
     * on the malicious-sites list.
     */
    private fun notificationThreats(): List<AntivirusItem> =
        (NotificationListener.instance?.activeNotifications ?: arrayOf()).mapNotNull { sbn ->
            val link = sbn.notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString()
            val host = link?.let { Uri.parse(if ("://" in it) it else "http://$it").host }
            // A missing sub text or host, no database handler, or no match on the list all mean
            // the notification is skipped.
            host?.let { DemoApp.dbHandler()?.getMaliciousDomain(it) }?.let { AntivirusItem(sbn, host) }
        }

    /** Shows the threats a real-time scan found, handed on by its tapped notification. */
    fun showResults(results: List<ResultInfo>) {
        // Ignored while a scan is running, so that the scan's results are not replaced.
        if (currentStatus() == StationStatus.STARTED) return
        reset()
        // Uses the same threat filter as finishScan(), but adds no notification threats, does no
        // failure check and does not touch the last scan date.
        val threats = results.filter { it.result != 0 && it.result in scanResultCodes }.map { AntivirusItem(it) }
        updateResultList(threats)
        _uiAntivirusState.update { it.copy(itemsCount = threats.size) }
        updateResultInfo(if (threats.isEmpty()) "" else threats.size.toString())
        updateStatus(if (threats.isEmpty()) StationStatus.EMPTY_RESULT else StationStatus.RESULTS)
    }

    /**
     * A second call during a scan does nothing.
     */
    override fun scan(scanFinishCallback: (() -> Unit)?) {
        if (currentStatus() == StationStatus.STARTED) return
        reset()
        // The callback is stored before the scan starts, because finishScan() reads it, including
        // the immediate call from the catch below.
        scanFinished = scanFinishCallback
        scanStartTime = System.currentTimeMillis()
        updateStatus(StationStatus.STARTED)
        updateCurrentStatusResId(R.string.NowScanning)
        CcUtils.firebaseSetCustomKeys("AntivirusScanStarted", true)
        try {
            Scanner.getInstance().ScanAll(scanCallback)
        } catch (_: Exception) {
            // The scanner is not initialised (no SDK settings yet): the request ends as an error.
            finishScan(listOf(ResultInfo().apply { result = -1 }))
        }
    }

    /**
     * Threats have no byte size here, so the selected bytes are always set to 0.
     */
    fun selectionChanged() {
        val selected = currentResultList().filter { it.uiState.value.selected }
        updateSelectedCount(selected.size)
        updateSelectedBytes(0)
        // An empty list never counts as all selected.
        updateIsAllSelected(currentResultList().isNotEmpty() && selected.size == currentResultList().size)
    }

    /**
     * Removes the selected threats one by one: a file is deleted, an app gets the uninstall
     * prompt. Threats still present afterwards stay in the results.
     */
    fun clear() {
        updateCleanedCount(0)
        updateStatus(StationStatus.CLEANING)
        // Only selected threats are handled; notification threats are separated from files and
        // apps.
        val (notifications, others) = currentResultList().filter { it.uiState.value.selected }
            .partition { it.uiState.value.type == CleanerResultType.NOTIFICATION }
        // With no notification threats, file and app removal starts right away.
        if (notifications.isEmpty()) removeNext(others, 0)
        // Notification threats: the browser's notifications from those sites are turned off.
        else ChromeNotificationsNew(notifications.map { BrowserNotification(it.threatName, true) }) {
            // When the browser step finishes, all notification threats count as cleaned in one
            // step, and then files and apps follow.
            updateCleanedCount(currentCleanedCount() + notifications.size)
            removeNext(others, 0)
        }
    }

    /**
     * A selected notification threat counts as removed and an unselected one as still present; a
     * path starting with "/" is checked as a file, and anything else as an installed package.
     */
    private fun isStillPresent(item: AntivirusItem): Boolean {
        val target = item.uiState.value.packageName
        return if (item.uiState.value.type == CleanerResultType.NOTIFICATION) !item.uiState.value.selected
        else if (target.startsWith("/")) File(target).exists() else target.isPackageInstalled()
    }

    /**
     * Handles items[index] and then calls itself with index + 1; the end case rebuilds the
     * results.
     */
    private fun removeNext(items: List<AntivirusItem>, index: Int) {
        if (index >= items.size) {
            // Filters the whole result list, not just the handled items, so unselected threats
            // (still present) stay and deleted files or uninstalled apps drop out.
            val left = currentResultList().filter { isStillPresent(it) }
            updateResultList(left)
            // Recounts the selection over what is left, so the counters match the shorter list.
            selectionChanged()
            updateResultInfo(if (left.isEmpty()) "" else left.size.toString())
            updateStatus(StationStatus.FINISHED)
            return
        }
        val target = items[index].uiState.value.packageName
        val activity = DemoApp.activity
        // Files are deleted without any prompt. With no activity, an app entry is skipped without
        // a prompt and not counted.
        if (target.startsWith("/") || activity == null) {
            // The cleaned count goes up only when the delete succeeds.
            if (target.startsWith("/") && File(target).delete()) updateCleanedCount(currentCleanedCount() + 1)
            removeNext(items, index + 1)
            return
        }
        // ACTION_DELETE with a package: URI opens the system uninstall prompt for that app.
        val intent = Intent(Intent.ACTION_DELETE, Uri.parse("package:$target"))
        // The prompt is launched on the main thread, and the next item waits for its result, so
        // only one prompt is open at a time. It counts as cleaned only if the package is gone
        // afterwards.
        Run.launchOnMainThread {
            activity.launchIntent {
                if (!target.isPackageInstalled()) updateCleanedCount(currentCleanedCount() + 1)
                removeNext(items, index + 1)
            }.launch(intent)
        }
    }

    /**
     * Real-time protection: scan of newly installed apps and of mounted storage.
     */
    fun setRealTimeActive(active: Boolean) {
        // The preference is written before the SDK calls, so the choice is kept even if the
        // scanner throws.
        SharedPreferences.realtimeOn = active
        try {
            Scanner.getInstance().SetOnInstallScanStatus(active)
            Scanner.getInstance().SetOnMountScanStatus(active)
        } catch (_: Exception) {
        }
        // The UI shows the requested value whether or not the SDK calls succeeded.
        _uiAntivirusState.update { it.copy(realTimeOn = active) }
    }

    fun setWebProtectionActive(active: Boolean) {
        // The preference is stored first, as with real-time protection.
        SharedPreferences.webProtectionOn = active
        try {
            WebSecurity.getInstance().SetWebSecurityStatus(active)
        } catch (_: Exception) {
        }
        _uiAntivirusState.update { it.copy(webProtectionOn = active) }
    }

    /**
     * Real-time and web protection are premium features: they are switched off for a user who
     * is not premium.
     */
    fun checkPremiumFeatures() {
        // Premium users keep their settings; otherwise each switch is turned off only if it is on.
        if (MainActivity.mainActivityUiState.value.premium) return
        if (SharedPreferences.realtimeOn) setRealTimeActive(false)
        if (SharedPreferences.webProtectionOn) setWebProtectionActive(false)
    }
}
