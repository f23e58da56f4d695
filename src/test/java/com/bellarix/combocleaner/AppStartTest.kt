/*
 * Starts MainActivity under Robolectric and checks the app's start. The intro leads through Get
 * Started and Continue Free to the dashboard and leaves an empty back stack. The dashboard shows
 * used and total storage and RAM and follows their changes. A navigate call made from a worker
 * thread still reaches its route.
 */
package com.bellarix.combocleaner

import android.app.ActivityManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.screens.Screen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun string(id: Int) = ApplicationProvider.getApplicationContext<DemoApp>().getString(id)

    private fun waitForRoute(route: String) =
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == route }

    @Test
    fun firstStartShowsTheIntroThenContinueFreeOpensTheDashboard() {
        waitForRoute(Screen.FirstLaunchScreen.route)
        rule.onNodeWithText(string(R.string.GetStarted)).performClick()
        // Continue Free appears only after the next intro page composes, so the test waits for it
        // before clicking.
        rule.waitUntil(5_000) {
            rule.onAllNodesWithTextCount(string(R.string.ContinueFree)) > 0
        }
        rule.onNodeWithText(string(R.string.ContinueFree)).performClick()
        waitForRoute(Screen.Dashboard.route)
        // Nothing is left to go back to: the intro is gone from the back stack.
        val activity = rule.activity
        var backStackEmpty = false
        // The back stack is read on the UI thread and passed out through a captured var.
        rule.runOnUiThread { backStackEmpty = activity.isCurrentBackStackEmpty() }
        assertEquals(true, backStackEmpty)
    }

    @Test
    fun theDashboardShowsUsedAndTotalStorageAndRamAndTheirRefresh() {
        waitForRoute(Screen.FirstLaunchScreen.route)
        rule.activity.navigate(Screen.Dashboard.route)
        // 4096-byte blocks: storage and RAM as the device reports them, then as they change
        for ((freeBlocks, availRam) in listOf(3_980_000 to 2_500_000_000, 2_000_000 to 1_500_000_000L)) {
            // 16,000,000 blocks of 4096 bytes give a total of 65,536,000,000 bytes; with 3,980,000
            // free, used is 12,020,000 × 4096 = 49,233,920,000 bytes in the first round.
            ShadowStatFs.registerStats("/sdcard", 16_000_000, freeBlocks, freeBlocks)
            shadowOf(FakeDevice.app.getSystemService(ActivityManager::class.java))
                .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 6_000_000_000; availMem = availRam })
            val storage = 16_000_000 * 4096L
            for (text in listOf((storage - freeBlocks * 4096L).toBytesString(), "${string(R.string.Total)}: ${storage.toBytesString()}",
                (6_000_000_000 - availRam).toBytesString(), "${string(R.string.Total)}: ${6_000_000_000L.toBytesString()}"))
                // Each text is formatted with the app's own toBytesString; the second round passes
                // only if the dashboard refreshed.
                rule.waitUntil(15_000) { rule.onAllNodesWithTextCount(text) > 0 }
        }
    }

    @Test
    fun navigationAskedFromAWorkerThreadReachesTheRoute() {
        waitForRoute(Screen.FirstLaunchScreen.route)
        val activity = rule.activity
        // join makes sure the navigate call has run on the worker thread before the wait begins.
        Thread { activity.navigate(Screen.SettingsScreen.route) }.apply { start(); join() }
        waitForRoute(Screen.SettingsScreen.route)
    }
}

/**
 * Counts the semantics nodes with matching text; zero means the text is not shown yet.
 */
private fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>.onAllNodesWithTextCount(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
