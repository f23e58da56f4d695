/*
 * Helpers for Crashlytics custom keys, battery state, reading another app's string resources and
 * timing actions. Each custom key is written through Run.launch with a UTC ISO-8601 timestamp in
 * front of the value. The battery helpers read the sticky battery broadcast without keeping a
 * receiver registered.
 */
package com.bellarix.combocleaner.utils

import android.annotation.SuppressLint
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.crashlytics.setCustomKeys
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.extensions.getApplicationInfoChecked
import java.time.Instant
import java.time.format.DateTimeFormatter

object CcUtils {

    internal fun getTimeStamp(): String {
        return DateTimeFormatter.ISO_INSTANT.format(Instant.now())
    }

    /**
     * Stored as "<timestamp>:<value>", so a later write of the same key replaces both the value
     * and the time it was recorded.
     */
    fun firebaseSetCustomKeys(key: String, value: Any){
        Run.launch {
            Firebase.crashlytics.setCustomKeys {
                key(key, "${getTimeStamp()}:$value")
            }
        }
    }

    fun getBatteryLevel(): Float? {
        // --> Register filter that dispatches broadcast on battery level/status changed
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)

        val batteryStatus: Intent? = DemoApp.context?.registerReceiver(null, ifilter)

        // --> It is a sticky Broadcast (returns last value) so the receiver will be Null

        val level: Float? = batteryStatus?.let { intent ->
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

            ((level * 100).toFloat()) / scale.toFloat()
        }

        return level
    }

    fun getSettingsTranslation(resIdStr: String, vararg params: Any): String {
        return getStringFromApp("com.android.settings", resIdStr, *params) ?: ""
    }

    @SuppressLint("DiscouragedApi")
    fun getStringFromApp(packageName: String, resourceIdStr: String, vararg params: Any): String? {

        try {
            val resources = DemoApp.packageManager()?.getResourcesForApplication(packageName)
            // getIdentifier returns 0 for a name it cannot find, and that is mapped to null, as
            // are a missing app and any thrown exception.
            val resId =
                resources?.getIdentifier(resourceIdStr, "string", packageName) ?: return null

            if (resId == 0) {
                return null
            }
            return resources.getString(resId, *params)
        } catch (ignore: Exception) {
            return null
        }
    }

    /**
     * Returns 0 when the package is unknown, the package manager is absent or the lookup throws.
     */
    fun getUid(appName: String): Int {
        try {
            return DemoApp.packageManager()?.getApplicationInfoChecked(appName)?.uid ?: 0
        } catch (ignore: Exception) {
            return 0
        }
    }

    fun isCharging(): Boolean {
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryStatus: Intent? = DemoApp.context?.registerReceiver(null, filter)
        val chargingStatus = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A full battery counts as charging. With no battery intent the status is -1 and the
        // result is false.
        val isCharging =
            chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING || chargingStatus == BatteryManager.BATTERY_STATUS_FULL
        return isCharging
    }

    /**
     * Writes "<key> enter" before running, so an action that never returns leaves only that
     * marker. It then records the elapsed milliseconds under key, and if action throws, no
     * duration is written.
     */
    fun registerExecutionTime(key: String, action: ()->Unit){
        firebaseSetCustomKeys(key + " enter", "")
        val start = System.currentTimeMillis()
        action()
        val duration = System.currentTimeMillis() - start
        firebaseSetCustomKeys(key, duration)
    }
}
