/*
 * Runs one full media scan while holding MediaStation.scanLock. It resets progress and starts a
 * timer that derives overall progress from the four image stations' counters every 500 ms. Then it
 * either waits for an update already in progress or updates all four stations on parallel threads.
 * Afterwards it stops the timer, computes media data, sets progress to 1.0 and moves to RESULTS,
 * then resets everything if a stop was requested or else publishes the four stations' combined
 * bytes. Finally it runs the optional callback and schedules the next periodic scan.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.stations.media.BadQualityImageStation
import com.bellarix.combocleaner.stations.media.BrightImageStation
import com.bellarix.combocleaner.stations.media.OldImageStation
import com.bellarix.combocleaner.stations.media.SimilarImageStation
import com.bellarix.combocleaner.utils.Throttler
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

class ScanTask(
    private val sleepDuration: Long,
    private val isStationsUpdating: Boolean,
    private val callBack: (() -> Unit)?
) : Function0<Unit> {
    override operator fun invoke() {
        // The lock serializes scans, and the callback and the next scan's scheduling also run
        // while it is held.
        MediaStation.scanLock.withLock {
            MediaStation.clearProgress()

            // The timer thread is not a daemon, so it must be cancelled below once the work ends.
            val progressTimer = Timer("MediaStation_progressTimer", false)
            val task = object : TimerTask() {
                override fun run() {
                    // A negative total in any station skips the tick and leaves progress as it
                    // was.
                    if (SimilarImageStation.baseImageUiState.value.total >= 0
                        && OldImageStation.baseImageUiState.value.total >= 0
                        && BadQualityImageStation.baseImageUiState.value.total >= 0
                        && BrightImageStation.baseImageUiState.value.total >= 0
                    ) {
                        val total = SimilarImageStation.baseImageUiState.value.total +
                                OldImageStation.baseImageUiState.value.total +
                                BadQualityImageStation.baseImageUiState.value.total +
                                BrightImageStation.baseImageUiState.value.total
                        val current = SimilarImageStation.baseImageUiState.value.current +
                                OldImageStation.baseImageUiState.value.current +
                                BadQualityImageStation.baseImageUiState.value.current +
                                BrightImageStation.baseImageUiState.value.current
                        // The ratio is scaled by 0.99 so the timer never reports completion by
                        // itself. For example, 50 of 200 items gives 0.2475.
                        var progress = current.toDouble() / total * 0.99
                        // Progress never moves backwards, and a stalled value still grows by
                        // 0.0003 per tick.
                        if (progress < MediaStation.currentProgress()) {
                            progress = MediaStation.currentProgress()
                        }
                        if (progress == MediaStation.currentProgress()) {
                            progress += 0.0003
                        }
                        // Clamped at 1.0, because the increment can push the value past it.
                        MediaStation.updateProgress(if (progress > 1) 1.0 else progress)
                    }
                }
            }
            progressTimer.scheduleAtFixedRate(task, 0, 500L)
            val throttler = Throttler(sleepDuration)
            // When the stations are already updating, the task only polls every 100 ms until that
            // finishes instead of starting new updates.
            if (isStationsUpdating) {
                while (MediaStation.isMediaStationUpdating()) {
                    Thread.sleep(100)
                }
            } else {
                // Each station clears firstItemPath and then updates on its own thread.
                val jobSimilarImages = thread {
                    SimilarImageStation.firstItemPath = ""
                    SimilarImageStation.update()
                }
                val jobBadQualityImages = thread {
                    BadQualityImageStation.firstItemPath = ""
                    BadQualityImageStation.update()
                }
                val jobBrightImages = thread {
                    BrightImageStation.firstItemPath = ""
                    BrightImageStation.update()
                }
                val jobOldImages = thread {
                    OldImageStation.firstItemPath = ""
                    OldImageStation.update()
                }
                // All four threads must finish before the progress timer is cancelled, and the
                // join order does not affect that.
                jobBadQualityImages.join()
                jobBrightImages.join()
                jobOldImages.join()
                jobSimilarImages.join()
            }
            progressTimer.cancel()
            MediaStation.calculateMediaData()
            MediaStation.updateProgress(1.0)
            // Three throttle calls on the sleepDuration-based Throttler run after progress reaches
            // 1.0 and before the status turns RESULTS.
            throttler.throttle()
            throttler.throttle()
            throttler.throttle()
            MediaStation.updateStatus(StationStatus.RESULTS)
            // RESULTS is always set first. A pending stop then overrides it with IDLE, clears the
            // flag and resets the station, so the next scan starts normally.
            if (MediaStation.mustStop) {
                MediaStation.mustStop = false
                MediaStation.updateStatus(StationStatus.IDLE)
                MediaStation.updateResultInfo("")
                MediaStation.reset()
            } else {
                val numberOfBytes: Long = OldImageStation.bytes +
                        BrightImageStation.bytes +
                        BadQualityImageStation.bytes +
                        SimilarImageStation.bytes
                MediaStation.updateResultInfo(numberOfBytes.toBytesString())
            }
            if (callBack != null)
                callBack.invoke()
            // Scheduling a scan 100 ms out keeps the periodic cycle going after each full scan.
            MediaStation.startPeriodicMediaScan(100)
        }
    }
}
