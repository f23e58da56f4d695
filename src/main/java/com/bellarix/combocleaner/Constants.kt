package com.bellarix.combocleaner

import android.content.pm.ApplicationInfo
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

/**
 * Intervals, ranges, durations and service addresses. Each service URL is read from a Java system
 * property of the same name (e.g. -Dcombocleaner.servicesWebUrl=http://127.0.0.1:8080), so a run or
 * a test can point it at a local server; without the property it is the placeholder address.
 */
object Constants {

    /** Debug builds are the debuggable ones. */
    val isDebug: Boolean
        get() = ((DemoApp.context?.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    val servicesWebUrl: String
        get() = System.getProperty("combocleaner.servicesWebUrl", "https://www.vendor.example/services")

    val aiChatWebUrl: String
        get() = System.getProperty("combocleaner.aiChatWebUrl", "https://www.vendor.example/aichat/")

    val licenseWebUrl: String
        get() = System.getProperty("combocleaner.licenseWebUrl", "https://api.license-service.example/api/v1/app/")

    val ccdbWebUrl: String
        get() = System.getProperty("combocleaner.ccdbWebUrl", "https://cdn.example/ccdb/")

    /** Interstitial ad unit. */
    const val adUnitId = "ca-app-pub-3940256099942544/1033173712"

    /** The special offer is shown for this long after installation. */
    val initOfferDuration: Duration = 1.hours

    /** Ads are shown only once this much time has passed since installation. */
    val adsFreeDuration: Duration = 3.days

    /** The app asks for a rating at most once in this period. */
    val appRateFreeDuration: Duration = 7.days

    /** Update availability is checked at most once in this period. */
    val appUpdateInterval: Duration = 1.days

    /** Not opening the app for this long brings a reminder notification. */
    val settingsUpdateInterval: Duration = 7.days

    val antivirusBackgroundScanInterval: Duration = 1.days
    val cleanerBackgroundScanInterval: Duration = 3.days
    val periodicMediaScanInterval: Duration = 30.minutes

    /** "Old photos" age in days, as offered by the settings slider. */
    val oldImagesRange: ClosedFloatingPointRange<Float> = 30f..365f
}
