/*
 * Scans one installed package named by the "packageName" work input and reports its progress and
 * result through broadcasts limited to this app's package. doWork checks that on-install scanning
 * is enabled, records the start time in installedApps, then passes a ScanResponse to the scanner
 * and returns at once without waiting for the scan. The scanner's callbacks on ScanResponse go to
 * the two sendBroadcast overloads. Both overloads lock on the worker, so they never run at the
 * same time. The result overload also takes the start time back out of installedApps to compute
 * the duration.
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
import java.util.HashMap

class BDScanOnInstallWorker(val context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    private val tag = BDScanOnInstallWorker::class.java.simpleName
    /**
     * Maps a package path to the elapsedRealtime when its scan started; doWork fills it and the
     * result broadcast drains it, each under a lock on the map.
     */
    private val installedApps: MutableMap<String, Long> = HashMap()

    private fun sendBroadcast(progressType: Int, packageAnalyzed: String?, progress: Int) {
        synchronized(this) {
            val notIntent = Intent("com.lantavia.scanner.ON_INSTALL_SCAN_PROGRESS")
            notIntent.setPackage(context.packageName)
            notIntent.putExtra("PROGRESS_TYPE", progressType)
            notIntent.putExtra("PACKAGE_ANALYZED", packageAnalyzed)
            notIntent.putExtra("PROGRESS", progress)
            BDUtils.logToFirebase(Scanner.getInstance().crashReporter, "BDScanOnInstallService.$progressType/$packageAnalyzed/$progress")
            context.sendBroadcast(notIntent)
        }
    }

    private fun sendBroadcast(list: ArrayList<ResultInfo>, isUpdated: Boolean) {
        synchronized(this) {
            val notIntent = Intent("com.lantavia.scanner.ON_INSTALL_SCAN_RESULT")
            notIntent.setPackage(context.packageName)
            // Only a single-result list gets the installed check and a duration; longer lists are
            // broadcast unchanged.
            if (list.size == 1) {
                val info = list[0]
                // If the package is gone by the time the result arrives, its result code is
                // replaced with -301 before broadcasting.
                if (!Utils.isAppInstalled(context, info.sPackage)) {
                    list[0].result = -301
                }
                synchronized(installedApps) {
                    // A duration is added only when the start time was stored under the same
                    // string as the result's sPackage; removing it means a second result for that
                    // package gets none.
                    if (installedApps.containsKey(info.sPackage)) {
                        val startTime = installedApps.remove(info.sPackage)
                        if (startTime != null) {
                            // Sent as a string of milliseconds, not as a number.
                            notIntent.putExtra("DURATION", "" + (SystemClock.elapsedRealtime() - startTime))
                        }
                    }
                }
            }
            notIntent.putExtra("RESULT_LIST", list)
            notIntent.putExtra(Intent.EXTRA_REPLACING, isUpdated)
            BDUtils.logToFirebase(Scanner.getInstance().crashReporter, "BDScanOnInstallService.listSize=" + list.size + "/" + isUpdated)
            context.sendBroadcast(notIntent)
        }
    }

    override suspend fun doWork(): Result {
        BDUtils.logDebugDebug(tag, "doWork started")

        val packagePath = inputData.getString("packageName") ?: return Result.failure()
        Scanner.initialize(context)
        val scanner = Scanner.getInstance()
        // With on-install scanning turned off, no scan starts and the work fails.
        if (scanner.GetOnInstallScanStatus()) {
            // remember when the scan started, to report its duration
            synchronized(installedApps) {
                installedApps.put(packagePath, SystemClock.elapsedRealtime())
            }
            // A missing or non-Boolean value counts as false.
            val replacing = (inputData.keyValueMap[Intent.EXTRA_REPLACING] as? Boolean)?:false
            scanner.ScanInstalledPackage(packagePath, ScanResponse(replacing))

            // Success only means the scan was started; its outcome arrives later through
            // ScanResponse.
            return Result.success()
        }
        return Result.failure()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notificationBuilder = Utils.getPermanentNotificationBuilder(context)
        return ForegroundInfo(9999, notificationBuilder.build(), 0)
    }

    inner class ScanResponse(private val mIsUpdated: Boolean) : IResponseScan {
        override fun ResponseScanFinished(resultScan: ArrayList<ResultInfo>) {
            sendBroadcast(resultScan, mIsUpdated)
        }

        override fun ResponseScanInProgress(progressType: Int, packageAnalyzed: String, progress: Int) {
            sendBroadcast(progressType, packageAnalyzed, progress)
        }
    }
}
