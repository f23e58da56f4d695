/*
 * Coordinates the four image stations and publishes the media screen's state through one
 * StateFlow; activeMediaStation maps the chosen type to a station object. scan hands
 * status-changing scans to a ScanTask, while scanNoStatusChange refreshes all four stations on
 * parallel threads under scanLock and then recounts the gallery's photos. fetchMediaStations is
 * entered with the results screen: it registers the worker callback, triggers an update and starts
 * a 500 ms timer for the progress dots. Deleting takes two steps: clear shows a confirmation
 * through ClearAction, and clearAfterAlert removes the photos through the active station. It then
 * updates totals and the ad and rating counters and finishes with FINISHED.
 */
package com.bellarix.combocleaner.stations

import android.provider.MediaStore
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.CleanerResultItem
import com.bellarix.combocleaner.enums.MediaStationType
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.stations.media.BadQualityImageStation
import com.bellarix.combocleaner.stations.media.BaseImageStation
import com.bellarix.combocleaner.stations.media.BrightImageStation
import com.bellarix.combocleaner.stations.media.OldImageStation
import com.bellarix.combocleaner.stations.media.SimilarImageStation
import com.bellarix.combocleaner.utils.AppRate
import com.bellarix.combocleaner.utils.Run
import com.bellarix.combocleaner.utils.SharedPreferences
import com.bellarix.combocleaner.workers.MediaWorker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.util.Timer
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

/**
 * Media cleaner: joins the four image stations (similar, brightness, bad quality, old), the active
 * one shown on the results screens, and keeps them fresh while the photo analysis runs.
 */
object MediaStation : StationBase<CleanerResultItem>() {
    init {
        screenRoute = Screen.MediaCleanerScreen.route
        titleResId = R.string.MediaStationTitle
        icon = R.drawable.ic_media
        onlyForSideMenu = false
    }

    /**
     * Internal so other classes in the module can update the state directly.
     */
    internal val _uiMediaState = MutableStateFlow(MediaStationUiState())
    val mediaUiState: StateFlow<MediaStationUiState> = _uiMediaState.asStateFlow()

    val scanLock = ReentrantLock()

    /**
     * The getter builds a new list on each read; the order is fixed and the same four objects are
     * always returned.
     */
    private val imageStations: List<BaseImageStation>
        get() = listOf(SimilarImageStation, BrightImageStation, BadQualityImageStation, OldImageStation)

    /**
     * Null while the type is NONE; clear and clearAfterAlert return early in that case.
     */
    var activeStation: BaseImageStation? = null

    /**
     * Both timers run on daemon threads, and each is cancelled before being replaced, so at most
     * one of each stays scheduled.
     */
    private var periodicTimer: Timer? = null
    private var dotsTimer: Timer? = null

    // region active station, preview and update flags (property and setter-call forms)
    var activeMediaStation: MediaStationType
        get() = _uiMediaState.value.activeMediaStation
        @JvmName("assignActiveMediaStation") set(value) = setActiveMediaStation(value)

    fun setActiveMediaStation(type: MediaStationType) {
        // The when over the enum is exhaustive, and the station object and the published type are
        // always updated together.
        activeStation = when (type) {
            MediaStationType.SIMILAR -> SimilarImageStation
            MediaStationType.BRIGHTNESS -> BrightImageStation
            MediaStationType.BAD_QUALITY -> BadQualityImageStation
            MediaStationType.OLD -> OldImageStation
            MediaStationType.NONE -> null
        }
        _uiMediaState.update { it.copy(activeMediaStation = type) }
    }

    var previewScreen: Boolean
        get() = _uiMediaState.value.previewScreen
        @JvmName("assignPreviewScreen") set(value) = setPreviewScreen(value)

    fun setPreviewScreen(previewScreen: Boolean) {
        _uiMediaState.update { it.copy(previewScreen = previewScreen) }
    }

    var stopUpdate: Boolean
        get() = _uiMediaState.value.stopUpdate
        @JvmName("assignStopUpdate") set(value) = setStopUpdate(value)

    fun setStopUpdate(stopUpdate: Boolean) {
        _uiMediaState.update { it.copy(stopUpdate = stopUpdate) }
        // Stopping updates also stops the dots animation; turning updates back on does not restart
        // it, only fetchMediaStations does.
        if (stopUpdate) dotsTimer?.cancel()
    }
    // endregion

    fun stationToType(station: BaseImageStation): MediaStationType {
        // Matches the station against the four singleton objects; any other BaseImageStation maps
        // to NONE.
        return when (station) {
            SimilarImageStation -> MediaStationType.SIMILAR
            BrightImageStation -> MediaStationType.BRIGHTNESS
            BadQualityImageStation -> MediaStationType.BAD_QUALITY
            OldImageStation -> MediaStationType.OLD
            else -> MediaStationType.NONE
        }
    }

    override fun reset() {
        clearProgress()
        activeStation = null
        // A fresh state that keeps allMediaAdded, so the finished-analysis flag survives a reset.
        _uiMediaState.update { MediaStationUiState(allMediaAdded = it.allMediaAdded) }
    }

    override fun stop() {
        if (currentStatus() == StationStatus.STARTED) mustStop = true
        super.stop()
    }

    override fun startOver() {
        // Returns to the station chooser: no active station, no preview, empty result text and
        // IDLE status.
        setActiveMediaStation(MediaStationType.NONE)
        setPreviewScreen(false)
        updateResultInfo("")
        updateStatus(StationStatus.IDLE)
    }

    override fun scan(scanFinishCallback: (() -> Unit)?) {
        updateStatus(StationStatus.STARTED)
        // Whether an image station is already running is evaluated now, at launch time, and passed
        // to ScanTask together with 500 and the callback.
        Run.launch(ScanTask(500, isMediaStationUpdating(), scanFinishCallback))
    }

    /**
     * Refreshes the image stations without touching the media status (periodic refresh).
     */
    fun scanNoStatusChange(callback: () -> Unit) {
        Run.launch {
            // The lock stops overlapping refreshes. join waits for all four threads, so the
            // gallery is recounted only after every job has returned. The callback runs after the
            // lock is released.
            scanLock.withLock {
                listOf(
                    thread { ScanNoStatusSimilarJob()() },
                    thread { ScanNoStatusBrightJob()() },
                    thread { ScanNoStatusBadQualityJob()() },
                    thread { ScanNoStatusOldJob()() },
                ).forEach { it.join() }
                calculateMediaData()
            }
            callback()
        }
    }

    fun startPeriodicMediaScan(delayMs: Long) {
        // schedule(task, delay) runs the task once; cancelling first drops any refresh still
        // pending.
        periodicTimer?.cancel()
        periodicTimer = Timer("MediaStation_periodicScan", true).also {
            it.schedule(PeriodicMediaScanTask(), delayMs)
        }
    }

    fun isMediaStationUpdating(): Boolean {
        return imageStations.any { it.currentStatus() == StationStatus.STARTED }
    }

    /**
     * The results screen is showing and wants fresh data.
     */
    fun shouldUpdateMediaScreen(): Boolean {
        return !_uiMediaState.value.stopUpdate && currentStatus() == StationStatus.RESULTS
    }

    /**
     * The gallery's photos (count and bytes), whose share of the storage the results screen shows.
     */
    fun calculateMediaData() {
        // One size per row is read until the cursor is exhausted. A null resolver or cursor gives
        // an empty list, so bytes and count become 0. Sizes 1000 and 2500 give bytes 3500 and
        // count 2.
        val sizes = DemoApp.contentResolver()?.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.SIZE), null, null, null
        )?.use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList() } ?: emptyList()
        _uiMediaState.update { it.copy(bytes = sizes.sum(), count = sizes.size.toLong()) }
    }

    fun updateDots() {
        // Cycles 0, 1, 2, 3, 0, and so on.
        _uiMediaState.update { it.copy(hiddenDotsCount = (it.hiddenDotsCount + 1) % 4) }
    }

    /**
     * Called after a photo-analysis run: every photo in the gallery has been added, so the shown
     * stations are refreshed.
     */
    fun refreshAllMediaParsed() {
        // Both flags change in one atomic update; the refresh runs only while updates are allowed
        // and the status is RESULTS.
        _uiMediaState.update { it.copy(allMediaAdded = true, fetchingResults = false) }
        if (shouldUpdateMediaScreen()) scanNoStatusChange {}
    }

    /**
     * Entered when the results screen shows: refresh the stations now and after the next analysis
     * run, and animate the "analysis in progress" text meanwhile.
     */
    fun fetchMediaStations() {
        // Registers RefreshAllMediaParsedAction as the worker's callback before the first update
        // runs.
        MediaWorker.callback = RefreshAllMediaParsedAction
        PeriodicMediaScanUpdateState()()
        // Cancelling first keeps repeated visits to the results screen from stacking timers; the
        // new one fires immediately and then every 500 ms.
        dotsTimer?.cancel()
        dotsTimer = Timer("MediaStation_dots", true).also {
            it.scheduleAtFixedRate(
                DotsAnimationTask(
                    DemoApp.getResString(R.string.MediaResultsAnalisysInProgress),
                    DemoApp.getResString(R.string.MediaResultsBattery50),
                    DemoApp.getResString(R.string.MediaResultsBattery15),
                    DemoApp.getResString(R.string.MediaResultsNoFreeStorage),
                    "",
                    ""
                ), 0, 500
            )
        }
    }

    /**
     * Asks to confirm deleting the selected photos of the active station.
     */
    fun clear() {
        // Without an active station, nothing happens; the confirmation is started on the main
        // thread.
        val station = activeStation ?: return
        Run.launchOnMainThread(ClearAction(station))
    }

    fun clearAfterAlert() {
        val station = activeStation ?: return
        // Progress is cleared before CLEANING so the bar starts from zero.
        clearProgress()
        updateStatus(StationStatus.CLEANING)
        station.approvedClear(ClearAfterAlertProgress())
        calculateMediaData()
        // The result text shows the bytes still reported by all four stations together, not only
        // the cleaned one.
        updateResultInfo(imageStations.sumOf { it.bytes }.toBytesString())

        // The removed count is read after approvedClear returns and feeds both counters.
        val removed = station.baseImageUiState.value.removedCount
        SharedPreferences.showAdAfterPhotosCleaned += removed
        SharedPreferences.rateAppAfterPhotosCleaned += removed
        updateProgress(1.0)
        // A non-premium user past the ad threshold gets an ad attempt, and the counter resets only
        // if showAd returns true; the rating check is skipped in that branch. Premium users have
        // the ad counter zeroed and may be asked to rate. For example, with a setting of 20, a
        // counter of 21 takes the ad branch.
        if (SharedPreferences.showAdAfterPhotosCleaned > SharedPreferences.showAdAfterPhotosCleanedSetting
            && !MainActivity.mainActivityUiState.value.premium) {
            if (DemoApp.activity?.adsController?.showAd(ClearAfterAlertNoop()) == true) {
                SharedPreferences.showAdAfterPhotosCleaned = 0
            }
        } else {
            if (MainActivity.mainActivityUiState.value.premium) SharedPreferences.showAdAfterPhotosCleaned = 0
            if (SharedPreferences.rateAppAfterPhotosCleaned > SharedPreferences.rateAppAfterPhotosCleanedSetting) {
                SharedPreferences.rateAppAfterPhotosCleaned = 0
                AppRate.rate()
            }
        }
        // FINISHED is set whether or not an ad was shown.
        updateStatus(StationStatus.FINISHED)
    }
}
