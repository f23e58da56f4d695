/*
 * Checks that the device info state refreshes RAM, storage, battery and connectivity on a timer.
 * device() fakes all four sources through Robolectric shadows, and each reading is then awaited in
 * DeviceInfo.deviceInfoUiState. The values are changed once, and the next refresh must arrive at
 * least 9 s after the first while showing the new fractions and no internet.
 */
package com.bellarix.combocleaner.utils

import android.app.ActivityManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import androidx.test.core.app.ApplicationProvider
import com.bellarix.combocleaner.DemoApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {
    private val app = ApplicationProvider.getApplicationContext<DemoApp>()

    /**
     * Sets every source in one call, so each refresh reads a matching set of values.
     */
    private fun device(availRam: Long, freeBlocks: Int, battery: Int, wifi: Boolean) {
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4_000_000_000; availMem = availRam })
        // The path has 1000 blocks, and the free and available counts are both freeBlocks. 500
        // gives 0.5 used, 100 gives 0.9.
        ShadowStatFs.registerStats("/sdcard", 1000, freeBlocks, freeBlocks)
        // A sticky broadcast stays available to anyone who reads it later. The level is out of
        // 100, so 80 reads as 80f.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, battery).putExtra(BatteryManager.EXTRA_SCALE, 100))
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Capabilities without the Wi-Fi transport make internetAvailable false, as the last check
        // expects.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (wifi) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /**
     * Polls every 50 ms and fails with "timed out" after millis. It returns when the condition
     * first held, which is used to time the refresh.
     */
    private fun waitFor(millis: Long, condition: () -> Boolean): Long {
        val start = System.currentTimeMillis()
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() - start < millis)
            Thread.sleep(50)
        }
        return System.currentTimeMillis()
    }

    @Test
    fun ramStorageBatteryAndConnectivityAreRefreshedEvery10Seconds() {
        // Settings were fetched before: the network coming up is only shown, with no settings request.
        SharedPreferences.lastSettings = "{}"
        device(availRam = 3_000_000_000, freeBlocks = 500, battery = 80, wifi = true)
        val state = DeviceInfo.deviceInfoUiState
        val first = waitFor(5_000) { state.value.batteryLevel == 80f && state.value.internetAvailable }
        // 3 000 000 000 of 4 000 000 000 free gives (4 − 3) / 4 = 0.25.
        assertEquals(0.25, state.value.progressRam, 0.001)
        assertEquals(0.5, state.value.progressMem, 0.001)
        device(availRam = 1_000_000_000, freeBlocks = 100, battery = 30, wifi = false)
        // The wait is 15 s because the values change only on the next refresh.
        val next = waitFor(15_000) { state.value.batteryLevel == 30f }
        // The second reading came at least 9 s after the first, so the refresh did not run at
        // once.
        assertTrue(next - first >= 9_000)
        // 1 000 000 000 free gives (4 − 1) / 4 = 0.75.
        assertEquals(0.75, state.value.progressRam, 0.001)
        assertEquals(0.9, state.value.progressMem, 0.001)
        assertEquals(false, state.value.internetAvailable)
    }
}
