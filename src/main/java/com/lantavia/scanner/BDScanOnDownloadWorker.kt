package com.lantavia.scanner

import android.content.Context
import android.content.Intent

import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import com.bd.android.shared.BDUtils

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Scans the single file named by the "filePath" input and keeps doWork suspended until the scan's
 * outcome releases the latch.
 */
class BDScanOnDownloadWorker(val context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    private val tag = BDScanOnDownloadWorker::class.java.simpleName
    private val filePath: String? = inputData.getString("filePath")
    /**
     * Counted down exactly once, either with a broadcast or without one; the rescan path leaves it
     * held until a later scan finishes.
     */
    private var countDownLatch: CountDownLatch? = null

    private fun handleScanFinished(result: ResultInfo) {
        sendBroadcast(result)
        countDownLatch?.countDown()
    }

    private fun sendBroadcast(result: ResultInfo) {
        BDUtils.logDebugDebug(tag, "Scan result for $filePath is $result")
        val resIntent = Intent("com.lantavia.scanner.ON_DOWNLOAD_SCAN_RESULT")
        // Limiting the broadcast to this package keeps the result inside the app.
        resIntent.setPackage(context.packageName)
        resIntent.putExtra("RESULT", result)
        context.sendBroadcast(resIntent)
    }

    // rescans the file after a delay, used when a new event with a different file size arrived for it
    private fun startDelayedPathScan() {
        BDUtils.logDebugDebug(tag, "Worker will redo the scan for $filePath after $rescanTime milliseconds")
        // Runs the rescan on the Timer's own thread after rescanTime milliseconds, while doWork is
        // still waiting.
        val timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                timer.cancel()
                startPathScan()
            }
        }
        timer.schedule(task, rescanTime)
    }

    private fun startPathScan() {
        if (filePath == null) {
            return
        }

        BDUtils.logDebugDebug(tag, "Worker will start the scan for $filePath")
        Scanner.initialize(context)
        val scanner = Scanner.getInstance()
        val response = ScanResponse()

        // mark the file as being scanned before starting the scan
        handleCacheOperation(context, filePath, CacheOperation.UPDATE_ELEMENT_STATE, CacheElementState.SCAN_IN_PROGRESS)
        // The result comes back through ScanResponse, not as a return value.
        scanner.ScanExternalStoragePackage(filePath, response)
    }

    override suspend fun doWork(): Result {
        BDUtils.logDebugDebug(tag, "doWork started for filePath: $filePath")

        if (filePath == null) {
            return Result.failure()
        }

        // Created before the scan starts, so a response that arrives before await still releases
        // it.
        countDownLatch = CountDownLatch(1)
        startPathScan()
        try {
            // block until the scan response releases the latch
            runInterruptible(Dispatchers.Default) {
                // Awaiting on Dispatchers.Default blocks one of its threads instead of the
                // worker's caller.
                countDownLatch?.await()
            }
        } catch (e: InterruptedException) {
            // interrupted while waiting; the work is still reported as done
        }
        return Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notificationBuilder = Utils.getPermanentNotificationBuilder(context)
        // The same id 9999 is used by all three scan workers.
        return ForegroundInfo(9999, notificationBuilder.build(), 0)
    }

    inner class ScanResponse : IResponseScan {
        override fun ResponseScanFinished(list: ArrayList<ResultInfo>?) {
            if (filePath == null) {
                return
            }

            // mark the scan as finished; the returned state tells what happened to the file in the meantime
            val newState = handleCacheOperation(context, filePath, CacheOperation.UPDATE_ELEMENT_STATE, CacheElementState.SCAN_FINISHED)
            when (newState) {
                CacheElementState.SCAN_FINISHED -> {
                    // broadcast the result of the scan; a null or empty result has none and only
                    // releases the worker
                    if (list.isNullOrEmpty()) countDownLatch?.countDown() else handleScanFinished(list[0])
                }
                CacheElementState.NEW_EVENT_DIFFERENT_SIZE -> {
                    // a new event with a different file size arrived, so the file needs to be rescanned
                    startDelayedPathScan()
                }
                else -> {
                    // any other state: release the worker without broadcasting a result
                    countDownLatch?.countDown()
                }
            }
        }

        override fun ResponseScanInProgress(progressType: Int, packageAnalyzed: String?, progress: Int) {}
    }
}
