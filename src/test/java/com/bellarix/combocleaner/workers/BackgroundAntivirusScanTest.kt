/*
 * Runs the background worker twice to check that the antivirus scan waits for charging or the
 * screen being off. The stored settings and dates are set and the SDK is initialised. With the
 * screen on and no charging, the station stays IDLE. A sticky charging broadcast makes the second
 * run scan. The licence refuses that scan, so it ends as an incomplete empty result and the last
 * scan still counts as old.
 */
package com.bellarix.combocleaner.workers

import android.content.Intent
import android.os.BatteryManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder
import com.bellarix.combocleaner.Constants
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.broadcastreceiver.ScreenReceiver
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.stations.AntivirusStation
import com.bellarix.combocleaner.utils.Initializer
import com.bellarix.combocleaner.utils.SharedPreferences
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackgroundAntivirusScanTest {
    private val app = ApplicationProvider.getApplicationContext<DemoApp>()

    /**
     * Asserts Result.success for every run, whether or not a scan took place.
     */
    private fun runWorker() = assertEquals(ListenableWorker.Result.success(),
        TestWorkerBuilder<BackgroundWorker>(app, Executors.newSingleThreadExecutor()).build().doWork())

    @Test
    fun antivirusScansOnlyWhileChargingOrWithTheScreenOffAndAnIncompleteScanIsRetried() {
        // The dates are set to now and the settings string is stored before initSdk runs.
        SharedPreferences.lastSettingsDate = System.currentTimeMillis()
        SharedPreferences.lastAppStartDate = System.currentTimeMillis()
        SharedPreferences.lastSettings = "sdk-settings"
        Initializer.instance.initSdk()
        // The screen stays on for both runs, so only charging changes between them.
        ScreenReceiver.screenOn = true
        runWorker()
        // No scan started, so the station is still IDLE.
        assertEquals(StationStatus.IDLE, AntivirusStation.currentStatus())

        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        runWorker()
        // The licence refuses the scan: it ends incomplete, and the last scan date stays, so the next run scans again.
        assertEquals(StationStatus.EMPTY_RESULT, AntivirusStation.currentStatus())
        assertEquals(R.string.ScanIncomplete, AntivirusStation.currentCurrentStatusResId())
        // The last scan is still older than the background interval, so the next run would scan
        // again.
        assertTrue(AntivirusStation.isLastScanOlderThan(Constants.antivirusBackgroundScanInterval))
    }
}
