/*
 * Runs the periodic background pass as a WorkManager worker. It first refreshes server settings.
 * Only while the device is charging or the screen is off, it then starts cleaner and antivirus
 * scans whose callbacks post notifications. Last, it reminds the user when the app has not been
 * opened for too long. A companion lock stops runs of this worker from overlapping, and a
 * one-permit semaphore does the same for settings refreshes, which the public companion function
 * can also start. SharedPreferences both gates each step and records when it last ran.
 */
package com.bellarix.combocleaner.workers

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.bellarix.combocleaner.Constants
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.broadcastreceiver.ScreenReceiver
import com.bellarix.combocleaner.entities.NotificationData
import com.bellarix.combocleaner.entities.NotificationRemoteMessage
import com.bellarix.combocleaner.enums.NotificationType
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.stations.AntivirusStation
import com.bellarix.combocleaner.stations.CleanerStation
import com.bellarix.combocleaner.utils.CcUtils
import com.bellarix.combocleaner.utils.DeviceInfo
import com.bellarix.combocleaner.utils.Initializer
import com.bellarix.combocleaner.utils.NotificationsUtil
import com.bellarix.combocleaner.utils.SharedPreferences
import com.bellarix.combocleaner.utils.WebClient
import java.util.concurrent.Semaphore
import java.util.concurrent.locks.ReentrantLock
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class BackgroundWorker(
    private val workerContext: Context,
    workerParams: WorkerParameters
) :
    Worker(workerContext, workerParams) {

    companion object {
        /**
         * Shared by every instance because it sits in the companion; doWork holds it for the whole
         * run, so two runs in one process execute one after the other.
         */
        val doWorkLock = ReentrantLock()
        /**
         * One permit: a second caller blocks in acquire until the first has returned early or
         * finished handling the settings response.
         */
        private val runSettingsUpdateSemaphore = Semaphore(1)
        /**
         * Unless forced, refreshes at most once per seven days counted from lastSettingsDate; for
         * example a date stamped three days ago returns at once, while a stored date of 0 gives an
         * elapsed time of decades and goes on to the request.
         */
        fun runSettingsUpdate(force: Boolean = false) {
            runSettingsUpdateSemaphore.acquire()
            if (!force) {
                val spentFromLastSettingsUpdate =
                    (System.currentTimeMillis() - SharedPreferences.lastSettingsDate).toDuration(DurationUnit.MILLISECONDS)
                if (spentFromLastSettingsUpdate < 7.toDuration(DurationUnit.DAYS)) {
                    // The early return must release the permit itself, or every later call would
                    // block in acquire.
                    runSettingsUpdateSemaphore.release()
                    return
                }
            }
            // The semaphore stays acquired until the settings response has been handled
            WebClient.getSettings {
                // An empty response map stores nothing and leaves lastSettingsDate unchanged, so
                // the next unforced call requests the settings again.
                if (it.isEmpty()) {
                    runSettingsUpdateSemaphore.release()
                    return@getSettings
                }
                // A missing sdk entry becomes an empty string, which skips the block below and
                // keeps the stored value.
                val sdk = it["sdk"] as String? ?: ""
                if (sdk.isNotEmpty() && SharedPreferences.lastSettings != sdk) {
                    // SDK initialisation runs only when nothing was stored before; a later,
                    // different value is saved but does not initialise again.
                    val isFirstTimeSdk = SharedPreferences.lastSettings == ""
                    SharedPreferences.lastSettings = sdk
                    if (isFirstTimeSdk) {
                        DeviceInfo.updateInternetAvailable()
                        Initializer.instance.initSdk()
                    }
                }
                // Each missing key overwrites the stored value with its default. The casts are
                // exact, so this key must arrive as Int; the cleaner key below takes any number.
                val showAdAfterPhotosCleanedSetting =
                    it["showAdAfterPhotosCleanedSetting"] as Int? ?: 0
                SharedPreferences.showAdAfterPhotosCleanedSetting =
                    showAdAfterPhotosCleanedSetting

                val showAdAfterCleanerCleanedSetting =
                    (it["showAdAfterCleanerCleanedSetting"] as Number?)?.toLong() ?: 0L
                SharedPreferences.showAdAfterCleanerCleanedSetting =
                    showAdAfterCleanerCleanedSetting

                val showAdAfterUninstallerCleanedSetting =
                    it["showAdAfterUninstallerCleanedSetting"] as Int? ?: 0
                SharedPreferences.showAdAfterUninstallerCleanedSetting =
                    showAdAfterUninstallerCleanedSetting

                // The quota defaults used when a key is absent are 3 free, 5 trial and 20 premium.
                val aiFreeQuota =
                    it["aiTransactionsQuotaFree"] as Int? ?: 3
                SharedPreferences.aiTransactionsQuotaFree = aiFreeQuota

                val aiTrialQuota =
                    it["aiTransactionsQuotaTrial"] as Int? ?: 5
                SharedPreferences.aiTransactionsQuotaTrial = aiTrialQuota

                val aiPremiumQuota =
                    it["aiTransactionsQuotaPremium"] as Int? ?: 20
                SharedPreferences.aiTransactionsQuotaPremium = aiPremiumQuota

                // Stamped only after every value is stored, so an empty response does not start
                // the seven-day window.
                SharedPreferences.lastSettingsDate = System.currentTimeMillis()
                runSettingsUpdateSemaphore.release()
            }
        }
    }

    /**
     * Posts a reminder that opens the dashboard once more than Constants.settingsUpdateInterval
     * has passed since lastAppStartDate.
     */
    private fun checkLastAppOpenDate() {
        if ((System.currentTimeMillis() - SharedPreferences.lastAppStartDate).toDuration(DurationUnit.MILLISECONDS) > Constants.settingsUpdateInterval) {
            NotificationsUtil.sendNotification(
                NotificationData(
                    context = workerContext,
                    type = NotificationType.BACKGROUND_WORKER_APP_OPENED_DATE_TOO_OLD,
                    okTitle = workerContext.getString(R.string.Open),
                    cancelTitle = workerContext.getString(R.string.Close),
                    title = workerContext.getString(R.string.AppOpenedLongTimeAgoTitle),
                    parcel = NotificationRemoteMessage(
                        NotificationType.BACKGROUND_WORKER_APP_OPENED_DATE_TOO_OLD.value,
                        -1,
                        Screen.Dashboard.route
                    )
                )
            )
            // Resetting the date here means the reminder repeats at most once per interval while
            // the app stays unopened.
            SharedPreferences.lastAppStartDate = System.currentTimeMillis()
        }
    }

    private fun runAntivirusStation() {
        // Scans only when the previous scan is older than the background interval; the
        // notification is built in the callback passed to scan.
        if (AntivirusStation.isLastScanOlderThan(Constants.antivirusBackgroundScanInterval)) {
            AntivirusStation.scan {
                val threatNum = AntivirusStation.resultList.size
                // Zero threats post nothing; one threat uses the singular string, and 3 threats
                // use the plural string formatted with 3.
                if (threatNum > 0) {
                    val resultString =
                        if (threatNum == 1) workerContext.getString(R.string.BackgroundAntivirusScanFoundThreat) else
                            workerContext.getString(
                                R.string.BackgroundAntivirusScanFoundThreats, threatNum
                            )
                    NotificationsUtil.sendNotification(
                        NotificationData(
                            context = workerContext,
                            type = NotificationType.BACKGROUND_WORKER_ANTIVIRUS_SCANNED,
                            okTitle = workerContext.getString(R.string.ViewResults),
                            cancelTitle = workerContext.getString(R.string.Close),
                            title = resultString,
                            parcel = NotificationRemoteMessage(
                                NotificationType.BACKGROUND_WORKER_ANTIVIRUS_SCANNED.value,
                                -1,
                                Screen.AntivirusScreen.route
                            )
                        )
                    )
                }
            }
        }
    }

    private fun runCleanerStation() {
        if (CleanerStation.isLastScanOlderThan(Constants.cleanerBackgroundScanInterval)) {
            CleanerStation.scan {
                // Unlike the antivirus path, every cleaner scan posts a notification, with
                // CleanerStation.resultInfo formatted into the title.
                NotificationsUtil.sendNotification(
                    NotificationData(
                        context = workerContext,
                        type = NotificationType.BACKGROUND_WORKER_CLEANER_SCANNED,
                        okTitle = workerContext.getString(R.string.ViewResults),
                        cancelTitle = workerContext.getString(R.string.Close),
                        title = workerContext.getString(
                            R.string.BackgroundCleanerScannedTitle,
                            CleanerStation.resultInfo
                        ),
                        parcel = NotificationRemoteMessage(
                            NotificationType.BACKGROUND_WORKER_CLEANER_SCANNED.value,
                            -1,
                            Screen.CleanerScreen.route
                        )
                    )
                )
            }
        }
    }

    private fun runScans() {
        runSettingsUpdate()
        // The scans need charging or a screen that is off; the settings refresh before them and
        // the reminder after them run on every pass.
        if (CcUtils.isCharging() || !ScreenReceiver.screenOn) {
            runCleanerStation()
            runAntivirusStation()
        }
        checkLastAppOpenDate()
    }

    /**
     * Any Exception from the pass makes the run report failure; the lock is released in finally
     * either way.
     */
    override fun doWork(): Result {
        val doWorkLock1 = doWorkLock
        try {
            doWorkLock1.lock();

            runScans()
            return Result.success()
        } catch (ex: Exception) {
            return Result.failure()
        } finally {
            doWorkLock1.unlock()
        }
    }
}
