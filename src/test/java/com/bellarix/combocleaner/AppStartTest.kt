package com.bellarix.combocleaner

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.bellarix.combocleaner.screens.Screen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        rule.waitUntil(5_000) {
            rule.onAllNodesWithTextCount(string(R.string.ContinueFree)) > 0
        }
        rule.onNodeWithText(string(R.string.ContinueFree)).performClick()
        waitForRoute(Screen.Dashboard.route)
        // Nothing is left to go back to: the intro is gone from the back stack.
        val activity = rule.activity
        var backStackEmpty = false
        rule.runOnUiThread { backStackEmpty = activity.isCurrentBackStackEmpty() }
        assertEquals(true, backStackEmpty)
    }

    @Test
    fun navigationAskedFromAWorkerThreadReachesTheRoute() {
        waitForRoute(Screen.FirstLaunchScreen.route)
        val activity = rule.activity
        Thread { activity.navigate(Screen.SettingsScreen.route) }.apply { start(); join() }
        waitForRoute(Screen.SettingsScreen.route)
    }
}

private fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>.onAllNodesWithTextCount(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
