/*
 * A Compose test that walks the cleaner as a user does, with usage and storage access allowed up
 * front so no permission card appears. It goes from first launch to the dashboard tile, then
 * through the landing and Continue to the results. From there it opens the duplicate files row,
 * cleans, and returns to the dashboard. One 3000-byte thumbnail and two identical 5000-byte files
 * are planted. So the duplicate row totals 10,000 bytes, and the clean removes two items.
 */
package com.bellarix.combocleaner.screens.cleaner

import android.app.AppOpsManager
import android.content.Context
import android.os.Environment
import android.os.Process
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.stations.CleanerStation
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CleanerScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val context: DemoApp = ApplicationProvider.getApplicationContext()
    private fun string(id: Int, vararg args: Any) = context.getString(id, *args)
    /**
     * Counts the nodes whose text equals the given string; it is polled by waitUntil until the
     * text shows.
     */
    private fun count(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    @Test
    fun cleanerTileLandingScanResultsCleanAndExit() {
        val appOps = shadowOf(context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
        // The op strings are the usage-stats and manage-external-storage op names, set to allowed
        // for this app's uid.
        appOps.setMode("android:get_usage_stats", Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        appOps.setMode("android:manage_external_storage", Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        ShadowEnvironment.addExternalDir("sdcard")
        // CleanerStation is used without an instance, so its state can outlive a test. startOver
        // resets it before the flow begins.
        CleanerStation.startOver()
        val thumb = File(Environment.getExternalStorageDirectory(), "DCIM/.thumbnails/t1.jpg")
            .apply { parentFile?.mkdirs(); writeBytes(ByteArray(3000)) }
        for (dir in listOf("Music", "Documents"))
            // Two files with the same name and the same 5000 bytes of value 3 in two folders make
            // one duplicate pair.
            File(Environment.getExternalStorageDirectory(), "$dir/song.bin").apply { parentFile?.mkdirs(); writeBytes(ByteArray(5000) { 3 }) }

        // The activity opens on the first-launch route, and the test then navigates straight to
        // the dashboard.
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.FirstLaunchScreen.route }
        rule.activity.navigate(Screen.Dashboard.route)
        rule.waitUntil(15_000) { count(string(R.string.Cleaner)) > 0 }
        // onFirst is used because the Cleaner text can match more than one node.
        rule.onAllNodes(hasText(string(R.string.Cleaner))).onFirst().performClick()
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.CleanerScreen.route }
        rule.waitUntil(5_000) { count(string(R.string.TotalStorage)) > 0 }

        rule.onNodeWithText(string(R.string.Continue)).performClick()
        rule.waitUntil(30_000) { count(string(R.string.SafeToRemove)) > 0 }
        // the "Duplicate files" row shows its two copies' size on first display
        rule.waitUntil(5_000) { count(10_000L.toBytesString()) > 0 }
        rule.onNodeWithText(string(R.string.DuplicateFiles)).performClick()
        // Opening the row shows a label that starts with one copy's 5000 bytes followed by a
        // slash.
        rule.waitUntil(5_000) { count(5_000L.toBytesString() + "/") > 0 }
        rule.onNodeWithText(string(R.string.Clean)).performClick()
        // the thumbnails and one of the two copies
        rule.waitUntil(30_000) { count(string(R.string.CleanerExitTitle, 2)) > 0 }
        // The thumbnail is gone from disk, not just from the list.
        assertFalse(thumb.exists())

        rule.onNodeWithText(string(R.string.BackToDashBoard)).performClick()
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.Dashboard.route }
    }
}
