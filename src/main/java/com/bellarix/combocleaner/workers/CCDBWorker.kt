/*
 * Updates a local database through Updater, then saves every browser-notification entry that
 * Reader returns into the app database as a malicious site. A companion lock keeps runs from
 * overlapping, and any Exception ends the run as a failure.
 */
package com.bellarix.combocleaner.workers

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.bellarix.combocleaner.ccdb.Reader
import com.bellarix.combocleaner.ccdb.Updater
import com.bellarix.combocleaner.database.DbHandler
import java.util.concurrent.locks.ReentrantLock

class CCDBWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    companion object {
        val doWorkLock = ReentrantLock()
    }

    override fun doWork(): Result {
        doWorkLock.lock()
        try {
            Updater().update()
            for (maliciousSiteNotification in Reader().getBrowserNotifications()) {
                // When DbHandler.instance returns null the entry is skipped and the run still
                // succeeds.
                DbHandler.instance(applicationContext)
                    ?.saveMaliciousSite(maliciousSiteNotification)
            }
            return Result.success()
        } catch (ex: Exception) {
            return Result.failure()
        } finally {
            doWorkLock.unlock()
        }
    }
}
