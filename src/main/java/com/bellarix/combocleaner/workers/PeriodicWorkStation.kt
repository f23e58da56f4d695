/*
 * Registers the app's periodic WorkManager jobs: media and background work every hour, CCDB work
 * every five hours. Each job is enqueued as unique periodic work named after its worker class with
 * CANCEL_AND_REENQUEUE, so registering again replaces the existing schedule instead of adding a
 * second one. init runs once per process, keyed on workManager being set, and must come before the
 * other calls, since every WorkManager call is skipped while workManager is null. Started flags
 * let each job register once; only media work can register again, when forced, and it stays
 * unregistered until storage is granted.
 */
package com.bellarix.combocleaner.workers

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.stations.PermissionsStation
import com.bellarix.combocleaner.utils.Throttler
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

object PeriodicWorkStation {
    private var mediaWorkerStarted = false
    private var ccdbWorkerStarted = false
    private var backgroundWorkerStarted = false
    private var workManager: WorkManager? = null
    /**
     * Guards the WorkManager calls; initMediaWork takes it while holding mediaLock, so the two
     * locks are taken in that order.
     */
    private val lock = ReentrantLock()
    private val mediaLock = ReentrantLock()

    private fun initBackgroundWork() {
        // The flag is set before the request is built, so later calls return here even if
        // enqueueing threw.
        if (backgroundWorkerStarted) return
        backgroundWorkerStarted = true
        val frequencyHours = Duration.ofHours(1)
        lock.lock()
        try {
            val mediaRefreshWork =
                PeriodicWorkRequest.Builder(BackgroundWorker::class.java, frequencyHours.toHours(), TimeUnit.HOURS)
                    .build()
            workManager?.cancelWorkById(mediaRefreshWork.id)
            workManager?.enqueueUniquePeriodicWork(
                BackgroundWorker::class.java.toString(),
                ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                mediaRefreshWork
            )
        } catch (_: Exception) {
        } finally {
            lock.unlock()
        }
    }

    private fun initCcdbWork() {
        if (ccdbWorkerStarted) return
        ccdbWorkerStarted = true
        val frequencyHours = Duration.ofHours(5)
        lock.lock()
        try {
            val ccdbRefreshWork =
                PeriodicWorkRequest.Builder(CCDBWorker::class.java, frequencyHours.toHours(), TimeUnit.HOURS)
                    .build()
            workManager?.cancelWorkById(ccdbRefreshWork.id)
            workManager?.enqueueUniquePeriodicWork(
                CCDBWorker::class.java.toString(),
                ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                ccdbRefreshWork
            )
        } catch (_: Exception) {
        } finally {
            lock.unlock()
        }
    }

    /**
     * Generic form of the same registration, keyed by the reified worker type T.
     */
    private inline fun <reified T> initPeriodic(fequency: Duration) where T : Worker {
        lock.lock()
        try {
            val mediaRefreshWork =
                PeriodicWorkRequest.Builder(T::class.java, fequency.toHours(), TimeUnit.HOURS)
                    .build()
            workManager?.cancelWorkById(mediaRefreshWork.id)
            workManager?.enqueueUniquePeriodicWork(
                T::class.java.toString(),
                ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                mediaRefreshWork
            )
            workManager?.enqueue(mediaRefreshWork)
        } catch (_: Exception) {
        } finally {
            lock.unlock()
        }
    }

    fun init() {
        if (workManager != null) return
        workManager = DemoApp.workManager
        val throttler = Throttler(5000)
        // Media work may stay unregistered here if storage is not yet granted; calling
        // initMediaWork later registers it.
        initMediaWork()
        throttler.throttle()
        initCcdbWork()
        throttler.throttle()
        initBackgroundWork()
    }

    fun initMediaWork(force: Boolean = false) {
        mediaLock.lock()
        try {
            // force registers again even after a success, and CANCEL_AND_REENQUEUE then replaces
            // the current schedule.
            if (!mediaWorkerStarted || force) {
                // The grant is read afresh: the station's own refresh may not have run yet.
                PermissionsStation.updateGrantedPermissions()
                // A null grant counts as not granted; returning leaves mediaWorkerStarted false so
                // a later call tries again, and finally still releases mediaLock.
                if (PermissionsStation.uiState.value.storage_granted != true) return
                else {
                    mediaWorkerStarted = true
                    val frequencyHours = Duration.ofHours(1)
                    lock.lock()
                    try {
                        val mediaRefreshWork =
                            PeriodicWorkRequest.Builder(
                                MediaWorker::class.java,
                                frequencyHours.toHours(),
                                TimeUnit.HOURS
                            )
                                .build()
                        workManager?.cancelWorkById(mediaRefreshWork.id)
                        workManager?.enqueueUniquePeriodicWork(
                            MediaWorker::class.java.toString(),
                            ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                            mediaRefreshWork
                        )
                    } catch (_: Exception) {
                    } finally {
                        lock.unlock()
                    }
                }
            }
        } catch (ex: Exception) {
        } finally {
            mediaLock.unlock()
        }
    }
}
