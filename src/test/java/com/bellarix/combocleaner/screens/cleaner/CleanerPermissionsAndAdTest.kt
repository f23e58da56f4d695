/*
 * A Compose test of the cleaner when both usage access and all-files access start out denied.
 * Continue then shows one OpenSettings card per missing permission, and the station stays idle
 * until FakeDevice grants them. After that, the scan reaches its results. The test then puts the
 * ad counter at its threshold and the rating counter at zero before tapping Clean. It checks that
 * the clean still finishes, that the thumbnail is deleted and that both counters move as expected.
 */
package com.bellarix.combocleaner.screens.cleaner

import android.app.AppOpsManager
import android.os.Environment
import android.os.Process
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bellarix.combocleaner.FakeDevice
import com.bellarix.combocleaner.FakeDevice.string
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.stations.CleanerStation
import com.bellarix.combocleaner.stations.PermissionsStation
import com.bellarix.combocleaner.utils.SharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CleanerPermissionsAndAdTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun continueAsksForStorageAndUsageThenScansAndCleaningGoesOnWithoutAnAd() {
        ShadowEnvironment.addExternalDir("sd")
        val ops = shadowOf(FakeDevice.app.getSystemService(AppOpsManager::class.java))
        // MODE_IGNORED for both ops, so both permissions count as missing and two cards appear.
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), FakeDevice.app.packageName, AppOpsManager.MODE_IGNORED)
        ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), FakeDevice.app.packageName, AppOpsManager.MODE_IGNORED)
        // A single 3000-byte file in a thumbnails folder gives the scan one item to clean, and its
        // size is what the rating counter checks at the end.
        val thumb = File(Environment.getExternalStorageDirectory(), "DCIM/.thumbnails/t1.jpg")
            .apply { parentFile?.mkdirs(); writeBytes(ByteArray(3000)) }
        FakeDevice.openTile(rule, R.string.Cleaner, Screen.CleanerScreen.route)

        // Both permissions are asked for (two cards); the scan waits for them.
        rule.onNodeWithText(string(R.string.Continue)).performClick()
        rule.waitUntil(5_000) { FakeDevice.count(rule, string(R.string.OpenSettings)) == 2 }
        // The station is still IDLE: the scan has not started while the permissions are missing.
        assertEquals(StationStatus.IDLE, CleanerStation.currentStatus())
        FakeDevice.clickShown(rule, string(R.string.OpenSettings))
        FakeDevice.grantPermissions()
        rule.waitUntil(30_000) { CleanerStation.currentStatus() == StationStatus.RESULTS }
        assertFalse(PermissionsStation.uiState.value.showDialog)

        // Past the ad threshold a free user gets the ad; the stand-in has none, so the clean goes on.
        SharedPreferences.showAdAfterCleanerCleaned = SharedPreferences.showAdAfterCleanerCleanedSetting
        // With the counter starting at 0, its final value equals the bytes cleaned: 0 + 3000 =
        // 3000.
        SharedPreferences.rateAppAfterCleanerCleaned = 0
        rule.onNodeWithText(string(R.string.Clean)).performClick()
        // The exit title is formatted with 1, the single cleaned item.
        rule.waitUntil(30_000) { FakeDevice.count(rule, string(R.string.CleanerExitTitle, 1)) > 0 }
        assertFalse(thumb.exists())
        // Cleaning past the threshold moves the ad counter above the setting rather than blocking
        // the clean.
        assertTrue(SharedPreferences.showAdAfterCleanerCleaned > SharedPreferences.showAdAfterCleanerCleanedSetting)
        assertEquals(3000L, SharedPreferences.rateAppAfterCleanerCleaned)
    }
}
