/*
 * Keeps the app's persistent settings, timestamps and counters in one private SharedPreferences
 * file, exposed as typed properties on a singleton object. Each property reads through a private
 * typed reader that falls back to a default, and writes through a writer that queues an
 * asynchronous apply. The file is looked up again on every access, so reads made while
 * DemoApp.APP_INSTANCE is null yield defaults and writes made then are dropped without error. Some
 * properties convert on the way in and out: enums are stored as their int value, sensitivities as
 * floats, and the photo age as whole seconds.
 */
package com.bellarix.combocleaner.utils

import android.content.Context
import com.bellarix.combocleaner.Constants
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.enums.Language
import com.bellarix.combocleaner.enums.ThemeType
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object SharedPreferences {
    private const val PREFS_NAME = "CcPrefsFile"
    /**
     * Returns null while there is no app instance, which is why every caller below uses safe calls
     * instead of failing.
     */
    private fun prefs() = DemoApp.APP_INSTANCE?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun getInt(key: String, defaultValue: Int): Int {
        val prefs = prefs()
        // A null prefs makes contains yield null, which is not true, so both a missing file and a
        // missing key return defaultValue without reading.
        return if (prefs?.contains(key) == true) {
            prefs.getInt(key, defaultValue)
        } else {
            defaultValue
        }
    }

    private fun getLong(key: String, defaultValue: Long): Long {
        val prefs = prefs()
        return if (prefs?.contains(key) == true) {
            prefs.getLong(key, defaultValue)
        } else {
            defaultValue
        }
    }

    private fun getFloat(key: String, defaultValue: Float): Float {
        val prefs = prefs()
        return if (prefs?.contains(key) == true) {
            prefs.getFloat(key, defaultValue)
        } else {
            defaultValue
        }
    }

    private fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        val prefs = prefs()
        return if (prefs?.contains(key) == true) {
            prefs.getBoolean(key, defaultValue)
        } else {
            defaultValue
        }
    }

    private fun getString(key: String, defaultValue: String): String {
        val prefs = prefs()
        return if (prefs?.contains(key) == true) {
            // The platform getter is nullable, so a null result also falls back to defaultValue.
            prefs.getString(key, defaultValue) ?: defaultValue
        } else {
            defaultValue
        }
    }

    private fun putInt(key: String, value: Int) {
        // apply updates the in-memory values at once, so an immediate read sees the new value,
        // while the disk write happens later with no result reported.
        prefs()?.edit()?.putInt(key, value)?.apply()
    }

    private fun putLong(key: String, value: Long) {
        prefs()?.edit()?.putLong(key, value)?.apply()
    }

    private fun putFloat(key: String, value: Float) {
        prefs()?.edit()?.putFloat(key, value)?.apply()
    }

    private fun putBoolean(key: String, value: Boolean) {
        prefs()?.edit()?.putBoolean(key, value)?.apply()
    }

    private fun putString(key: String, value: String) {
        prefs()?.edit()?.putString(key, value)?.apply()
    }

    /**
     * Reads true until something explicitly stores false.
     */
    var firstLoad: Boolean
        get() = getBoolean("firstLoad", true)
        set(value) = putBoolean("firstLoad", value)

    /**
     * -1L marks a date that has never been recorded; the same sentinel is used by the other date
     * properties.
     */
    var installationDate: Long
        get() = getLong("installationDate", -1L)
        set(value) = putLong("installationDate", value)

    var lastAppStartDate: Long
        get() = getLong("lastAppStartDate", -1L)
        set(value) = putLong("lastAppStartDate", value)

    var lastSettingsDate: Long
        get() = getLong("lastSettingsDate", -1L)
        set(value) = putLong("lastSettingsDate", value)

    var lastSettings: String
        get() = getString("lastSettings", "")
        set(value) = putString("lastSettings", value)

    var lastAppUpdateDate: Long
        get() = getLong("lastAppUpdateDate", -1L)
        set(value) = putLong("lastAppUpdateDate", value)

    var lastAppVersion: String
        get() = getString("lastAppVersion", "")
        set(value) = putString("lastAppVersion", value)

    var lastAntivirusScanDate: Long
        get() = getLong("lastAntivirusScanDate", -1L)
        set(value) = putLong("lastAntivirusScanDate", value)

    var lastCleanerScanDate: Long
        get() = getLong("lastCleanerScanDate", -1L)
        set(value) = putLong("lastCleanerScanDate", value)

    var lastRateDate: Long
        get() = getLong("lastRateDate", -1L)
        set(value) = putLong("lastRateDate", value)

    var rateAppAfterAppsUninstalled: Int
        get() = getInt("rateAppAfterAppsUninstalled", 0)
        set(value) = putInt("rateAppAfterAppsUninstalled", value)

    /**
     * The default is chosen from Constants.isDebug on every read and is not stored until the
     * setter runs: 1 in debug builds, otherwise 10.
     */
    var rateAppAfterAppsUninstalledSetting: Int
        get() = getInt("rateAppAfterAppsUninstalledSetting", if(Constants.isDebug) 1 else 10)
        set(value) = putInt("rateAppAfterAppsUninstalledSetting", value)

    var rateAppAfterCleanerCleaned: Long
        get() = getLong("rateAppAfterCleanerCleaned", 0L)
        set(value) = putLong("rateAppAfterCleanerCleaned", value)

    /**
     * Default is 500_000 in debug builds and 100_000_000 otherwise; like the other defaults it is
     * never written back by the getter.
     */
    var rateAppAfterCleanerCleanedSetting: Long
        get() = getLong("rateAppAfterCleanerCleanedSetting", if(Constants.isDebug) 500_000L else 100_000_000L)
        set(value) = putLong("rateAppAfterCleanerCleanedSetting", value)

    var rateAppAfterPhotosCleaned: Int
        get() = getInt("rateAppAfterPhotosCleaned", 0)
        set(value) = putInt("rateAppAfterPhotosCleaned", value)

    var rateAppAfterPhotosCleanedSetting: Int
        get() = getInt("rateAppAfterPhotosCleanedSetting", if(Constants.isDebug) 1 else 30)
        set(value) = putInt("rateAppAfterPhotosCleanedSetting", value)

    // Random id, generated and stored on first access
    val jgbvnhg: String
        get() {
            var installationId =
                getString("jgbvnhg", "")
            // An empty stored value is treated like an absent one, so the first read generates the
            // id, and every later read returns the stored one.
            if (installationId.isEmpty()) {
                installationId = UUID.randomUUID().toString()
                putString("jgbvnhg", installationId)
            }
            return installationId
        }

    var showAdAfterCleanerCleaned: Long
        get() = getLong("showAdAfterCleanerCleaned", 0L)
        set(value) = putLong("showAdAfterCleanerCleaned", value)

    var showAdAfterCleanerCleanedSetting: Long
        get() = getLong("showAdAfterCleanerCleanedSetting", 10_000_000L)
        set(value) = putLong("showAdAfterCleanerCleanedSetting", value)

    var showAdAfterPhotosCleaned: Int
        get() = getInt("showAdAfterPhotosCleaned", 0)
        set(value) = putInt("showAdAfterPhotosCleaned", value)

    var showAdAfterPhotosCleanedSetting: Int
        get() = getInt("showAdAfterPhotosCleanedSetting", 10)
        set(value) = putInt("showAdAfterPhotosCleanedSetting", value)

    var showAdAfterUninstallerCleaned: Int
        get() = getInt("showAdAfterUninstallerCleaned", 0)
        set(value) = putInt("showAdAfterUninstallerCleaned", value)

    var showAdAfterUninstallerCleanedSetting: Int
        get() = getInt("showAdAfterUninstallerCleanedSetting", 10)
        set(value) = putInt("showAdAfterUninstallerCleanedSetting", value)

    var theme: ThemeType
        get() {
            // When the key is absent the stored int is replaced by ThemeType.SYSTEM's value before
            // conversion.
            return ThemeType.fromInt(
                getInt("theme", ThemeType.SYSTEM.value)
            )
        }
        set(value) = putInt("theme", value.value)

    var language: Language?
        get() {
            // The prefs are read directly because getInt cannot report absence, and
            // Language.fromInt needs null in that case.
            val prefs = prefs()
            // null when nothing has been stored yet
            val value = if (prefs?.contains("language") == true) prefs.getInt("language", 0) else null
            // After the setter stores null it writes -1, so the key then exists and fromInt
            // receives -1 rather than null.
            return Language.fromInt(value)
        }
        set(value) = putInt("language", value?.value ?: -1)


    var realtimeOn: Boolean
        get() = getBoolean("realtimeOn", false)
        set(value) = putBoolean("realtimeOn", value)

    var webProtectionOn: Boolean
        get() = getBoolean("webProtectionOn", false)
        set(value) = putBoolean("webProtectionOn", value)

    /**
     * Defaults are 5 for trial, 20 for premium and 3 for free until a value is stored.
     */
    var aiTransactionsQuotaTrial: Int
        get() = getInt("aiTransactionsQuotaTrial", 5)
        set(value) = putInt("aiTransactionsQuotaTrial", value)

    var aiTransactionsQuotaPremium: Int
        get() = getInt("aiTransactionsQuotaPremium", 20)
        set(value) = putInt("aiTransactionsQuotaPremium", value)

    var aiTransactionsQuotaFree: Int
        get() = getInt("aiTransactionsQuotaFree", 3)
        set(value) = putInt("aiTransactionsQuotaFree", value)

    /**
     * Stored as a Float, so a Double set here loses precision; for example 0.1 comes back as about
     * 0.10000000149.
     */
    var brightnessPhotosSensitivity: Double
        get() = getFloat("brightnessPhotosSensitivity", 0f).toDouble()
        set(value) = putFloat("brightnessPhotosSensitivity", value.toFloat())
    var blurrinessPhotosSensitivity: Double
        get() = getFloat("blurrinessPhotosSensitivity", 0f).toDouble()
        set(value) = putFloat("blurrinessPhotosSensitivity", value.toFloat())
    var oldPhotosAge: Duration
        get() {
            // -1 means nothing was stored; for example a stored 604800 comes back as 7 days.
            val seconds = getLong("oldPhotosAge", -1)
            // Any stored value below zero, such as -5 from setting a negative duration, also falls
            // back to 31 days, while a stored 0 yields a zero duration.
            return if (seconds > -1) {
                seconds.toDuration(DurationUnit.SECONDS)
            } else {
                31.days
            }
        }
        set(value) = putLong("oldPhotosAge", value.inWholeSeconds)

    var showSystemApps: Boolean
        get() = getBoolean("showSystemApps", false)
        set(value) = putBoolean("showSystemApps", value)


    /**
     * Defaults to true, unlike realtimeOn and webProtectionOn, which default to false.
     */
    var notificationsOn: Boolean
        get() = getBoolean("notificationsOn", true)
        set(value) = putBoolean("notificationsOn", value)
}
