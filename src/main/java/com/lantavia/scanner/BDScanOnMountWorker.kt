/*
 * Runs a full storage scan when on-mount scanning is enabled, and holds the worker until the
 * scanner reports completion. doWork sets startTime, creates a ScanResponse, starts ScanStorage
 * with it and waits on countDownLatch. Progress callbacks are rebroadcast as they come. The
 * finished callback broadcasts the results in blocks and then releases the latch. A finally block
 * stops the scan with that same response object, so scanner, scanResponse, countDownLatch and
 * startTime must all be set before the scan begins, since the callbacks and cleanup read them.
 */
package com.lantavia.scanner

import android.content.Context
import android.content.Intent
import android.os.SystemClock

import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import com.bd.android.shared.BDUtils

import java.util.ArrayList
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

import org.joda.time.DateTimeUtils

class BDScanOnMountWorker(private val context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    private val tag = BDScanOnMountWorker::class.java.simpleName
    private var scanner: Scanner? = null
    private var scanResponse: ScanResponse? = null
    private var countDownLatch: CountDownLatch? = null
    /**
     * elapsedRealtime when the storage scan started, used for the DURATION of the last result
     * block.
     */
    private var startTime: Long = 0

    private fun sendBroadcast(progressType: Int, packageAnalyzed: String?, progress: Int) {
        synchronized(this) {
            val notIntent = Intent("com.lantavia.scanner.ON_MOUNT_SCAN_PROGRESS")
            notIntent.setPackage(context.packageName)
            notIntent.putExtra("PROGRESS_TYPE", progressType)
            notIntent.putExtra("PACKAGE_ANALYZED", packageAnalyzed)
            notIntent.putExtra("PROGRESS", progress)
            BDUtils.logToFirebase(Scanner.getInstance().crashReporter, "BDScanOnMountService.$progressType$packageAnalyzed$progress")
            context.sendBroadcast(notIntent)
        }
    }

    // results are broadcast in blocks of at most MAX_BLOCK_SIZE; only the last block carries the duration
    private fun sendBroadcast(list: ArrayList<ResultInfo>) {
        // For 650 results this sends blocks of 300, 300 and 50, and only the third carries
        // DURATION. An empty list sends nothing at all.
        synchronized(this) {
            val lst: ArrayList<ResultInfo> = ArrayList()
            // Computed once before the loop, so it measures from scan start to the arrival of the
            // results, not to the last broadcast.
            val duration = SystemClock.elapsedRealtime() - startTime
            var i = 0
            var j: Int
            while (i < list.size) {
                lst.clear()
                j = 0
                while (j < MAX_BLOCK_SIZE && i < list.size) {
                    lst.add(list[i])
                    i++
                    j++
                }
                val notIntent = Intent("com.lantavia.scanner.ON_MOUNT_SCAN_RESULT")
                notIntent.setPackage(context.packageName)
                notIntent.putExtra("RESULT_LIST", lst)
                if (i >= list.size) {
                    notIntent.putExtra("DURATION", duration)
                }
                BDUtils.logToFirebase(Scanner.getInstance().crashReporter, "BDScanOnMountService.listSize=" + list.size)
                context.sendBroadcast(notIntent)
            }
        }
    }

    private fun cleanup() {
        if (scanner != null && scanResponse != null) {
            // StopScan is given the same response object that started the scan.
            scanner!!.StopScan(scanResponse)
            scanResponse = null
        }
    }

    override suspend fun doWork(): Result {
        BDUtils.logDebugDebug(tag, "doWork started")

        Scanner.initialize(context)
        scanner = Scanner.getInstance()
        val settingsManager = SettingsManager.getInstance(context)
        countDownLatch = CountDownLatch(1)
        val lastBoot = settingsManager.GetLastBootTimestamp()
        val failure = Result.failure()

        // If scan-at-boot is off and a boot time is recorded, a mount 100000 ms after boot is
        // within the 180000 ms wait and fails, while one at 200000 ms goes on. A lastBoot of 0 or
        // less skips the wait.
        if (scanner == null || !scanner!!.GetOnMountScanStatus() ||
                (!settingsManager.GetScanAtBootStatus() && lastBoot > 0L && DateTimeUtils.currentTimeMillis() - lastBoot <= WAIT_BEFORE_SCAN_AFTER_BOOT)) {
            return failure
        }

        startTime = SystemClock.elapsedRealtime()
        scanResponse = ScanResponse()
        // The latch and startTime are already set here, so a callback arriving at once finds them
        // ready.
        scanner!!.ScanStorage(scanResponse)

        try {
            // block until the scan response releases the latch
            runInterruptible(Dispatchers.Default) {
                countDownLatch?.await()
            }
        } catch (e: InterruptedException) {
            // interrupted while waiting; clean up and report the work as done
        } finally {
            // Runs after release, interruption or cancellation; clearing scanResponse makes a
            // repeat call do nothing.
            cleanup()
        }
        return Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notificationBuilder = Utils.getPermanentNotificationBuilder(context)
        return ForegroundInfo(9999, notificationBuilder.build(), 0)
    }

    inner class ScanResponse : IResponseScan {
        override fun ResponseScanFinished(list: ArrayList<ResultInfo>) {
            sendBroadcast(list)
            // The latch is released only after every block is broadcast, so cleanup in doWork
            // cannot run before the results are sent.
            countDownLatch?.countDown()
        }

        override fun ResponseScanInProgress(progressType: Int, packageAnalyzed: String?, progress: Int) {
            sendBroadcast(progressType, packageAnalyzed, progress)
        }
    }

    companion object {
        private const val MAX_BLOCK_SIZE = 300
        private const val WAIT_BEFORE_SCAN_AFTER_BOOT = 180000L
    }
}
