/*
 * Schedules tasks through WorkManager that later fire an app-local broadcast. Each task is keyed
 * by an action string plus a ".one_off" or ".periodic" suffix. Every enqueue also stores a JSON
 * record under that tag in a private preferences file. The record stops the task being scheduled
 * again unless updateCurrent is set, and BDTaskWorker reads it when the work runs to build the
 * broadcast. Cancelling removes both the queued work and the record. A migration reads legacy
 * records from a second preferences file, cancels matching AlarmManager alarms, reschedules the
 * tasks and then clears that file.
 */
package com.bd.android.shared.scheduler

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.text.TextUtils
import android.text.format.DateUtils

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.bd.android.shared.BDUtils
import com.bd.android.shared.getSafeWMInstance
import com.bd.android.shared.crash.ICrashReporter

import java.util.Collections
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

import org.json.JSONException
import org.json.JSONObject

/**
 * Single instance built through getInstance; the schedule entry points are synchronized on it.
 */
class BDTaskScheduler private constructor(private val mContext: Context) {
    private val mWorkManager: WorkManager
    /**
     * Legacy task records; only scheduleOldTasksWithWorkManager reads them, and it empties this
     * file once it has gone through them.
     */
    private val mPrefs: SharedPreferences
    /**
     * Maps each live tag to its JSON record; BDTaskWorker needs the record to exist when the work
     * runs.
     */
    private val mWorkManagerPrefs: SharedPreferences

    // Generating json object with data
    private fun buildJsonData(requestCode: Int, action: String?, data: String?,
                              interval: Long, flex: Long, networkRequired: Boolean): String? {
        // If a JSONException occurs this returns null, and putString with null removes the tag
        // from the preferences, so that task would have no record.
        val json = JSONObject()
        try {
            json.put("code", requestCode)
            json.put("data", data)
            json.put("action", action)
            json.put("interval", interval)
            // A flex of -1 marks a one-off task; in org.json, putting null removes the key, so
            // one-off records carry no "flex" field.
            if (flex == -1L) {
                json.put("flex", null)
            } else {
                json.put("flex", flex)
            }
            json.put("network_required", networkRequired)
        } catch (e: JSONException) {
            return null
        }
        return json.toString()
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this cancels only an
     * alarm registered with the same action, package and request code 0.
     */
    private fun cancelAlarm(action: String) {
        val alarmMgr = mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmIntent = Intent(action).setPackage(mContext.packageName)
        val pIntent = PendingIntent.getBroadcast(mContext, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        if (pIntent != null) {
            alarmMgr.cancel(pIntent)
        }
    }

    /**
     * Work is cancelled only when a record exists for the tag; if no record exists, any work with
     * that tag is left alone.
     */
    private fun cancelTask(tag: String) {
        BDUtils.logDebugDebug(TAG, "cancelTask(..) tag = $tag")
        if (mWorkManagerPrefs.contains(tag)) {
            mWorkManager.cancelAllWorkByTag(tag)
            mWorkManagerPrefs.edit().remove(tag).apply()
            BDUtils.logDebugError(TAG, "cancelTask(..) tag = $tag is contained in prefs")
        }
    }

    private fun hasScheduledTask(tag: String): Boolean {
        return mWorkManagerPrefs.contains(tag)
    }

    /**
     * Enqueues unique one-time work named by the tag, delayed by intervalInSeconds, then records
     * the task.
     */
    private fun oneOffWithWorkManager(code: Int, action: String, data: String?,
                                      intervalInSeconds: Long, networkRequired: Boolean, updateCurrent: Boolean) {
        BDUtils.logDebugDebug(TAG, "WorkManager scheduleOneOffTask(..) action = " + action
                + " in " + intervalInSeconds +
                " seconds ; updateCurrent=" + updateCurrent +
                " networkRequired=" + networkRequired)
        val tag = action + ONE_OFF_SUFIX
        // The stored record is the gate: a scheduled tag is skipped unless updateCurrent is set,
        // in which case its work is replaced.
        if (!hasScheduledTask(tag) || updateCurrent) {
            val requiredNetworkType = if (networkRequired) NetworkType.CONNECTED else NetworkType.NOT_REQUIRED
            // Only the network requirement varies; every other requirement is off and there are no
            // content-URI triggers.
            val constraints = Constraints(
                    requiredNetworkType,
                    false, false, false, false,
                    -1L, -1L,
                    LinkedHashSet<Constraints.ContentUriTrigger>().toSet())

            //setting the input data to be discovered on the worker side
            val inputData = Data(hashMapOf<String, Any>(TASK_TAG to tag))
            Data.toByteArrayInternal(inputData)

            val oneTimeWorkRequestBuilder = OneTimeWorkRequest.Builder(BDTaskWorker::class.java).addTag(tag)
            val timeUnit = TimeUnit.SECONDS
            // Throws when the current time plus the delay in milliseconds would pass
            // Long.MAX_VALUE; toMillis saturates at Long.MAX_VALUE, so very large second counts
            // also fail here.
            if (Long.MAX_VALUE - System.currentTimeMillis() <= timeUnit.toMillis(intervalInSeconds)) {
                throw IllegalArgumentException("The given initial delay is too large and will cause an overflow!")
            }
            oneTimeWorkRequestBuilder.setInitialDelay(intervalInSeconds, timeUnit)
            oneTimeWorkRequestBuilder.setConstraints(constraints)
            oneTimeWorkRequestBuilder.setInputData(inputData)
            val oneTimeWorkRequest = oneTimeWorkRequestBuilder.build()

            // Passing updateCurrent=false gives KEEP, so an unfinished work item with the same
            // unique name stays as it is.
            val existingWorkPolicy = if (updateCurrent) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP
            mWorkManager.enqueueUniqueWork(tag, existingWorkPolicy,
                    Collections.singletonList(oneTimeWorkRequest))
            // The record is written after enqueueing, with flex -1 so that no "flex" key is
            // stored.
            mWorkManagerPrefs.edit().putString(tag, buildJsonData(code, action, data, intervalInSeconds, -1, networkRequired)).apply()
        }
    }

    private fun periodicWithWorkManager(code: Int, action: String, data: String?,
                                        intervalInSeconds: Long, flexInSeconds: Long,
                                        networkRequired: Boolean, updateCurrent: Boolean) {
        BDUtils.logDebugDebug(TAG, "WorkManager schedulePeriodicTask(..) action = " + action
                + " for period " + intervalInSeconds +
                " seconds ; updateCurrent=" + updateCurrent +
                " networkRequired=" + networkRequired)
        val tag = action + PERIODIC_SUFIX
        if (!hasScheduledTask(tag) || updateCurrent) {
            val requiredNetworkType = if (networkRequired) NetworkType.CONNECTED else NetworkType.NOT_REQUIRED
            val constraints = Constraints(
                    requiredNetworkType,
                    false, false, false, false,
                    -1L, -1L,
                    LinkedHashSet<Constraints.ContentUriTrigger>().toSet())

            //setting the input data to be discovered on the worker side
            val inputData = Data(hashMapOf<String, Any>(TASK_TAG to tag))
            Data.toByteArrayInternal(inputData)
            val timeUnit = TimeUnit.SECONDS
            // Interval and flex are both in seconds; WorkManager applies its own minimums to these
            // values.
            val periodicWorkRequestBuilder = PeriodicWorkRequest.Builder(BDTaskWorker::class.java,
                    intervalInSeconds, timeUnit, flexInSeconds, timeUnit)
            val taggedBuilder = periodicWorkRequestBuilder.addTag(tag)
            taggedBuilder.setConstraints(constraints)
            taggedBuilder.setInputData(inputData)
            val periodicWorkRequest = taggedBuilder.build()
            // REPLACE swaps in the new period and flex, while KEEP leaves existing periodic work
            // untouched.
            mWorkManager.enqueueUniquePeriodicWork(tag,
                    if (updateCurrent) ExistingPeriodicWorkPolicy.REPLACE else ExistingPeriodicWorkPolicy.KEEP,
                    periodicWorkRequest)
            mWorkManagerPrefs.edit().putString(tag, buildJsonData(code, action, data, intervalInSeconds, flexInSeconds, networkRequired)).apply()
        }
    }

    /**
     * cancelAllWork cancels every unfinished request of this WorkManager, not just the tagged
     * ones, and then every record is dropped.
     */
    fun cancelAllTasks() {
        mWorkManager.cancelAllWork()
        mWorkManagerPrefs.edit().clear().apply()
    }

    fun cancelOneOffTask(action: String) {
        cancelTask(action + ONE_OFF_SUFIX)
    }

    fun cancelPeriodicTask(action: String) {
        cancelTask(action + PERIODIC_SUFIX)
    }

    /**
     * Returns the JSON record for the tag, or null once the task has been cancelled or its one-off
     * record consumed.
     */
    fun optStringData(tag: String?): String? {
        return mWorkManagerPrefs.getString(tag, null)
    }

    /**
     * Called by the worker when it starts, so a one-off tag can be scheduled again even before its
     * broadcast goes out; periodic records stay for later runs.
     */
    fun removeFromPrefIfOneOff(tag: String) {
        if (tag.endsWith(ONE_OFF_SUFIX)) {
            mWorkManagerPrefs.edit().remove(tag).apply()
        }
    }

    /**
     * Migrates every legacy record to WorkManager. Records are skipped when they are unparsable,
     * have no action or have no interval. Keys ending in neither suffix are also skipped.
     */
    fun scheduleOldTasksWithWorkManager(reporter: ICrashReporter?) {
        if (mPrefs.all.isNotEmpty()) {
            BDUtils.logDebugInfo(TAG, "Starting migration from GcmNetworkManager to WorkManager")
            val keys: Set<String> = mPrefs.all.keys
            for (key in keys) {
                val jsonJava = mPrefs.getString(key, null) ?: continue
                var json: JSONObject? = null
                try {
                    json = JSONObject(jsonJava)
                } catch (e: JSONException) {
                    BDUtils.logDebugError(TAG, "scheduleWithWorkManagerOldTasks(..) " + e.message)
                    continue
                }
                val action = json.optString("action")
                if (TextUtils.isEmpty(action)) {
                    continue
                }
                //cancel possible old alarm:
                cancelAlarm(action)
                val requestCode = json.optInt("code")
                var data: String? = null
                try {
                    // getString throws when "data" is absent, which leaves data null and gives the
                    // broadcast no payload.
                    data = json.getString("data")
                } catch (_: JSONException) {
                }
                val intervalSeconds = json.optLong("interval")
                // optLong returns 0 for an absent or unparsable interval, and such tasks are
                // reported rather than guessed.
                if (intervalSeconds == 0L) {
                    BDUtils.logDebugError(TAG, "We do not know the period so we skip task with tag $key")
                    reporter?.report(Throwable("We do not know the period so we skip task with tag $key"))
                    continue
                }
                val networkRequired = json.optBoolean("network_required")
                // Keys ending in ".one_off" are rescheduled as one-off tasks. All other
                // non-periodic keys are dropped by the continue.
                if (!key.endsWith(PERIODIC_SUFIX)) {
                    if (key.endsWith(ONE_OFF_SUFIX)) {
                        // Goes through the public entry point with updateCurrent=false, so
                        // existing records win and verbose logging shortens the delay.
                        scheduleOneOffTask(requestCode, action, data, intervalSeconds, networkRequired, false)
                        BDUtils.logDebugInfo(TAG, String.format(Locale.ENGLISH,
                                "scheduled old task $key with \ncode = %d \naction = %s \nintervalInSeconds = %d \nnetworkRequired = %b",
                                requestCode, action, intervalSeconds, networkRequired))
                    }
                    continue
                }
                var flexSeconds = json.optLong("flex")
                // A missing flex defaults to 5 minutes: 5 × 60000 ms = 300 seconds.
                if (flexSeconds == 0L) {
                    flexSeconds = (5 * DateUtils.MINUTE_IN_MILLIS).milliseconds.inWholeSeconds
                }
                schedulePeriodicTask(requestCode, action, data,
                        intervalSeconds, flexSeconds, networkRequired, false)
                BDUtils.logDebugInfo(TAG, String.format(Locale.ENGLISH,
                        "scheduled old task $key with \ncode = %d \naction = %s \nintervalInSeconds = %d \nflex = %d \nnetworkRequired = %b",
                        requestCode, action, intervalSeconds, flexSeconds, networkRequired))
            }
            // The whole file is cleared after the loop, including skipped entries, so each legacy
            // record is handled only once.
            mPrefs.edit().clear().apply()
        } else {
            BDUtils.logDebugInfo(TAG, "Nothing to migrate from GCMNetworkManager to WorkManager")
        }
    }

    @Synchronized
    fun scheduleOneOffTask(requestCode: Int, action: String, data: String?,
                           intervalInSeconds: Long, networkRequired: Boolean, updateCurrent: Boolean) {
        // With verbose logging on, every one-off delay becomes 60 seconds whatever the caller
        // passed.
        val randomizedInterval = if (BDUtils.isVerboseLoggingEnabled()) 60L else intervalInSeconds
        oneOffWithWorkManager(requestCode, action, data, randomizedInterval, networkRequired, updateCurrent)
    }

    /**
     * The Release variants never substitute the verbose-logging timings.
     */
    @Synchronized
    fun scheduleOneOffTaskRelease(requestCode: Int, action: String, data: String?,
                                  intervalInSeconds: Long, networkRequired: Boolean, updateCurrent: Boolean) {
        oneOffWithWorkManager(requestCode, action, data, intervalInSeconds, networkRequired, updateCurrent)
    }

    @Synchronized
    fun schedulePeriodicTask(requestCode: Int, action: String, data: String?,
                             intervalInSeconds: Long, flexInSeconds: Long, networkRequired: Boolean,
                             updateCurrent: Boolean) {
        var intervalInSeconds = intervalInSeconds
        var flexInSeconds = flexInSeconds
        if (BDUtils.isVerboseLoggingEnabled()) {
            // 15 minutes gives 900 seconds, WorkManager's minimum periodic interval; flex becomes
            // 8 minutes, or 480 seconds.
            intervalInSeconds = (15 * DateUtils.MINUTE_IN_MILLIS).milliseconds.inWholeSeconds
            flexInSeconds = (8 * DateUtils.MINUTE_IN_MILLIS).milliseconds.inWholeSeconds
        }
        periodicWithWorkManager(requestCode, action, data, intervalInSeconds, flexInSeconds, networkRequired, updateCurrent)
    }

    @Synchronized
    fun schedulePeriodicTaskRelease(requestCode: Int, action: String, data: String?,
                                    intervalInSeconds: Long, flexInSeconds: Long,
                                    networkRequired: Boolean, updateCurrent: Boolean) {
        periodicWithWorkManager(requestCode, action, data, intervalInSeconds, flexInSeconds, networkRequired, updateCurrent)
    }

    companion object {
        // work manager
        const val ONE_OFF_SUFIX: String = ".one_off"
        const val PERIODIC_SUFIX: String = ".periodic"
        /**
         * Key under which the tag is placed in the work's input Data; BDTaskWorker reads it back.
         */
        const val TASK_TAG: String = "tag"
        const val DEBUG_START_DELAY_SECONDS: Long = 60
        private const val TAG = "BDTaskScheduler"
        private const val BD_TASK_SCHEDULER_PREFS_FILENAME = "BDTaskScheduler.preferences"
        private const val WORK_MANAGER_PREFS_FILENAME = "WorkManager.preferences"

        // additional delay, in seconds
        @JvmField
        val ADDITIONAL_END_DELAY: Long = TimeUnit.MINUTES.toSeconds(1).seconds.inWholeSeconds

        private var mInstance: BDTaskScheduler? = null

        /**
         * Creates the instance on first call and returns the same instance afterwards; later
         * context arguments are ignored.
         */
        @JvmStatic
        fun getInstance(context: Context): BDTaskScheduler {
            if (mInstance == null) {
                mInstance = BDTaskScheduler(context)
            }
            return mInstance!!
        }
    }

    init {
        mWorkManager = getSafeWMInstance(mContext)
        mPrefs = mContext.getSharedPreferences(BD_TASK_SCHEDULER_PREFS_FILENAME, Context.MODE_PRIVATE)
        mWorkManagerPrefs = mContext.getSharedPreferences(WORK_MANAGER_PREFS_FILENAME, Context.MODE_PRIVATE)
    }
}
