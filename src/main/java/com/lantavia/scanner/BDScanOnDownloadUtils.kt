/*
 * Keeps a process-wide, insertion-ordered cache of APK paths with their size, last event time and
 * scan state, and decides when to queue a scan worker. All cache changes go through
 * handleCacheOperation: ADD_ELEMENT comes from file events and may start an immediate or delayed
 * scan, while UPDATE_ELEMENT_STATE records SCAN_IN_PROGRESS or SCAN_FINISHED. Each add first
 * prunes finished entries that have been idle too long. Scans run as WorkManager one-time requests
 * that carry the path under the key "filePath".
 */
package com.lantavia.scanner

import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import org.joda.time.DateTimeUtils
import java.util.Timer
import java.util.TimerTask

// File system event types that trigger an on-download scan.
val eventsToBeScanned: List<Int> = listOf(
    500,
    700,
)

val onDownloadScanCache = LinkedHashMap<String, ApkMetadata>()
/**
 * Milliseconds a finished entry must stay idle before cacheCleanup removes it.
 */
var cacheTimeLimit: Long = 5000L
/**
 * Milliseconds to wait before rescanning a file whose size changed after its scan finished.
 */
var rescanTime: Long = 5000L

/**
 * Serializes every cache read and write, because the map is a plain LinkedHashMap; parameter is
 * used only for UPDATE_ELEMENT_STATE.
 */
@Synchronized
fun handleCacheOperation(
    context: Context,
    filePath: String,
    operation: CacheOperation,
    parameter: CacheElementState? = null,
): CacheElementState? {
    return when (operation) {
        CacheOperation.ADD_ELEMENT -> {
            addElementToCache(context, filePath)
        }
        CacheOperation.UPDATE_ELEMENT_STATE -> {
            updateCacheElementState(filePath, parameter)
        }
    }
}

/**
 * With cacheTimeLimit 5000, a SCAN_FINISHED entry last touched at t=1000 is kept at t=5999 (4999 <
 * 5000) and removed at t=6000.
 */
private fun cacheCleanup() {
    val iterator = onDownloadScanCache.entries.iterator()

    while (iterator.hasNext()) {
        val entry = iterator.next()

        if (DateTimeUtils.currentTimeMillis() - entry.value.lastEventTimestamp < cacheTimeLimit) continue

        if (entry.value.state == CacheElementState.SCAN_FINISHED) {
            iterator.remove()
        }
    }
}

/**
 * Returns NEW_EVENT for a path seen for the first time, null for a repeat event with the same
 * size, and otherwise the entry's state after the update.
 */
private fun addElementToCache(context: Context, filePath: String): CacheElementState? {
    cacheCleanup()

    val element = getCacheElementByPath(filePath)
    if (element == null) {
        createAndAddToCache(filePath)
        startPathScan(context, filePath)
        return CacheElementState.NEW_EVENT
    }

    // A same-size repeat returns early, so its timestamp is not refreshed.
    val newEventFileSize = getFileSizeForPath(filePath)

    //We received an event for the same file with same size
    if (newEventFileSize == element.size) return null

    when (element.state) {
        // The scan is still queued, so only the size is updated and no second scan is started.
        CacheElementState.NEW_EVENT -> {
            onDownloadScanCache[filePath]?.size = newEventFileSize
        }
        // This mark makes updateCacheElementState ignore the SCAN_FINISHED reported by the running
        // scan.
        CacheElementState.SCAN_IN_PROGRESS -> {
            onDownloadScanCache[filePath]?.state = CacheElementState.NEW_EVENT_DIFFERENT_SIZE
        }
        // The file changed after it was scanned, so a rescan is queued after rescanTime.
        CacheElementState.SCAN_FINISHED -> {
            onDownloadScanCache[filePath]?.state = CacheElementState.NEW_EVENT_DIFFERENT_SIZE
            startDelayedPathScan(context, filePath)
        }
        else -> Unit
    }
    // Refreshing the timestamp on each size change postpones pruning.
    onDownloadScanCache[filePath]?.lastEventTimestamp = DateTimeUtils.currentTimeMillis()
    return onDownloadScanCache[filePath]?.state
}

private fun createAndAddToCache(filePath: String) {
    val apkMetadata = ApkMetadata(
        filePath,
        getFileSizeForPath(filePath),
        DateTimeUtils.currentTimeMillis(),
        CacheElementState.NEW_EVENT,
    )

    onDownloadScanCache[filePath] = apkMetadata
}

private fun getCacheElementByPath(filePath: String): ApkMetadata? {
    return onDownloadScanCache[filePath]
}

/**
 * Returns null without changes for a null state or an unknown path; a known path has its timestamp
 * refreshed for any state.
 */
private fun updateCacheElementState(filePath: String, state: CacheElementState?): CacheElementState? {
    if (state == null) return null
    if (getCacheElementByPath(filePath) == null) return null
    onDownloadScanCache[filePath]?.lastEventTimestamp = DateTimeUtils.currentTimeMillis()

    when (state) {
        // The size at scan start becomes the baseline that later events are compared against.
        CacheElementState.SCAN_IN_PROGRESS -> {
            onDownloadScanCache[filePath]?.apply {
                this.state = CacheElementState.SCAN_IN_PROGRESS
                this.size = getFileSizeForPath(filePath)
            }
        }
        CacheElementState.SCAN_FINISHED -> {
            //After scan ends, check to see if the scan has been retriggered for this file
            //if yes, ignore SCAN_FINISHED state
            if (onDownloadScanCache[filePath]?.state == CacheElementState.SCAN_IN_PROGRESS) {
                onDownloadScanCache[filePath]?.state = CacheElementState.SCAN_FINISHED
            }
        }
        else -> Unit
    }

    return onDownloadScanCache[filePath]?.state
}

/**
 * Each call enqueues a new, separate request that runs expedited when quota allows and as regular
 * work otherwise.
 */
fun startPathScan(context: Context, filePath: String) {
    val inputData = Data.Builder()
        .putString("filePath", filePath)
        .build()
    WorkManager.getInstance(context)
        .enqueue(
            OneTimeWorkRequest
                .Builder(BDScanOnDownloadWorker::class.java)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setInputData(inputData)
                .build(),
        )
}

/**
 * Each call starts its own Timer, and the task cancels that timer after firing so the timer thread
 * can end.
 */
fun startDelayedPathScan(context: Context, filePath: String) {
    val timer = Timer()
    timer.schedule(
        object : TimerTask() {
            override fun run() {
                timer.cancel()
                startPathScan(context, filePath)
            }
        },
        rescanTime,
    )
}
