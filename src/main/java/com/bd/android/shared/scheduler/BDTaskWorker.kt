/*
 * Runs when work queued by BDTaskScheduler fires. It reads the tag from the input data, loads that
 * tag's JSON record and sends a broadcast limited to this app's package. The broadcast carries the
 * recorded action, plus "request_code" and "payload" extras when these are present. A missing tag
 * or record yields failure, and one-off records are removed before broadcasting.
 */
package com.bd.android.shared.scheduler

import android.content.Context
import android.content.Intent

import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.ListenableWorker.Result

import com.bd.android.shared.BDUtils

import org.json.JSONException
import org.json.JSONObject

class BDTaskWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    /**
     * Returns null both when parsing fails and when the key is absent.
     */
    private fun getValue(key: String, json: String): Any? {
        try {
            return JSONObject(json).opt(key)
        } catch (e: JSONException) {
            BDUtils.logDebugError(TAG, "getValue(..) " + e.message)
        }
        return null
    }

    override fun doWork(): Result {
        val tag = inputData.getString(BDTaskScheduler.TASK_TAG)
                ?: return Result.failure()
        BDUtils.logDebugInfo(TAG, "doWork(..) tag = $tag")
        // A missing record means the task was cancelled or its one-off record already consumed, so
        // nothing is broadcast.
        val dataJsonStr = BDTaskScheduler.getInstance(applicationContext).optStringData(tag)
                ?: return Result.failure()
        //remove on preference on start
        BDTaskScheduler.getInstance(applicationContext).removeFromPrefIfOneOff(tag)
        val intent = Intent()
        val action = getValue("action", dataJsonStr) as String
        val requestCode = getValue("code", dataJsonStr)
        // The code is stored as a JSON int, so opt returns it as an Int.
        if (requestCode != null) {
            intent.putExtra("request_code", requestCode as Int)
        }
        val data = getValue("data", dataJsonStr) as String?
        if (data != null) {
            intent.putExtra("payload", data)
        }
        // Setting the package keeps the broadcast inside this app.
        intent.setPackage(applicationContext.packageName)
        intent.action = action
        applicationContext.sendBroadcast(intent)
        BDUtils.logDebugError(TAG, "sendBroadcast(..) tag = $tag")
        return Result.success()
    }

    companion object {
        private const val TAG = "BDTaskWorker"
    }
}
