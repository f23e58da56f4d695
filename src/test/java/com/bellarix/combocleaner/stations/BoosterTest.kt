/*
 * Covers the Booster from its tile as a free user. Four installed apps (one of them a system app,
 * two of them stopped), open counts for two apps, and notifications posted through
 * NotificationListener feed the scan, after which each tab's order and info text are checked. The
 * test then blocks Gamma's notifications by clicking its row and sees its next notification
 * cancelled and counted. Finally it selects an app to close, which sends a free user to the Buy
 * screen while the station stays on RESULTS. The local post helper serves both the setup and the
 * blocking check.
 */
package com.bellarix.combocleaner.stations

import android.app.Notification
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.FakeDevice
import com.bellarix.combocleaner.FakeDevice.string
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.NotificationListener
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.BoosterTabs
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.utils.AppsUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BoosterTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun clickShown(text: String) = FakeDevice.clickShown(rule, text)

    @Test
    fun tileScansAppsSortsTabsByPostedNotificationsBlocksNotificationsAndSendsFreeUsersToBuy() {
        FakeDevice.install("org.alpha", "Alpha", 10101)
        FakeDevice.install("org.beta", "Beta", 10102)
        FakeDevice.install("org.gamma", "Gamma", 10103, stopped = true)
        FakeDevice.install("org.zeta", "Zeta", 10104, system = true, stopped = true)
        FakeDevice.grantPermissions()
        FakeDevice.opened("org.beta", 3)
        FakeDevice.opened("org.alpha", 1)
        // The system shows each app's notification and hands it to the app's listener.
        val listener = Robolectric.setupService(NotificationListener::class.java)
        // Registers the notification with the shadow listener, then hands the matching entry to
        // onNotificationPosted as the system would; the returned key lets the caller check whether
        // the listener cancelled it.
        fun post(pkg: String, id: Int): String {
            val key = shadowOf(listener).addActiveNotification(pkg, id, Notification.Builder(FakeDevice.app, "c").build())
            listener.onNotificationPosted(listener.activeNotifications.single { it.key == key })
            return key
        }
        // Beta gets three notifications, Gamma one and Alpha none.
        listOf("org.beta" to 1, "org.beta" to 2, "org.beta" to 3, "org.gamma" to 1).forEach { (pkg, id) -> post(pkg, id) }

        FakeDevice.openTile(rule, R.string.Booster, Screen.BoosterScreen.route)
        rule.onNodeWithText(string(R.string.UsedRam)).assertExists()
        // Two apps count as running, Alpha and Beta, because Gamma and Zeta were installed
        // stopped.
        assertEquals(2, AppsUtils.runningAppsCount)
        rule.onNodeWithText(string(R.string.Continue)).performClick()
        rule.waitUntil(20_000) { BoosterStation.baseUiState.value.status == StationStatus.RESULTS }

        // Each tab as its comparator sorts it, ties by title; the system app stays hidden.
        val order = { tab: BoosterTabs -> BoosterStation.sortedList(tab).map { it.uiState.value.packageName } }
        // Highest count first: Beta 3, Gamma 1, Alpha 0, matching the info texts checked next.
        assertEquals(listOf("org.beta", "org.gamma", "org.alpha"), order(BoosterTabs.NOTIFICATIONS))
        assertEquals(listOf("3", "1", "0").map { "$it " + string(R.string.notifications) },
            BoosterStation.sortedList(BoosterTabs.NOTIFICATIONS).map { BoosterStation.getItemInfo(it, BoosterTabs.NOTIFICATIONS) })
        // Times opened runs from lowest to highest: Gamma 0, Alpha 1, Beta 3, so the last row
        // reads 3 times.
        assertEquals(listOf("org.gamma", "org.alpha", "org.beta"), order(BoosterTabs.TIMES_OPENED))
        // No network usage is set for any app here, so the title order Alpha, Beta, Gamma decides.
        assertEquals(listOf("org.alpha", "org.beta", "org.gamma"), order(BoosterTabs.NETWORK_USAGE))
        assertEquals("3 " + string(R.string.timesOpenedPerLastWeek),
            BoosterStation.getItemInfo(BoosterStation.sortedList(BoosterTabs.TIMES_OPENED).last(), BoosterTabs.TIMES_OPENED))

        // Blocking Gamma's notifications is saved; its next notification is cancelled and counted as stopped.
        clickShown("Gamma")
        val db = DemoApp.dbHandler()!!
        rule.waitUntil(5_000) { db.getAppNotifications("org.gamma").disabled }
        val key = post("org.gamma", 2)
        assertTrue(listener.activeNotifications.none { it.key == key })
        // Both of Gamma's notifications are counted, the earlier one and the blocked one, giving 2
        // in total with 1 stopped.
        assertEquals(2L to 1L, db.getAppNotifications("org.gamma").let { it.notificationsCount to it.stoppedNotificationsCount })

        // A free user selects an app on the "Times opened" tab; closing apps is premium-only: Buy.
        clickShown(string(R.string.BoosterTabTimesOpened))
        rule.waitUntil(5_000) { BoosterStation.boosterUiState.value.activeTab == BoosterTabs.TIMES_OPENED }
        rule.waitForIdle()
        clickShown("Beta")
        rule.waitUntil(5_000) { BoosterStation.resultsUiState.value.selectedCount == 1 }
        // The button text is built from CloseApp followed by the Premium label in parentheses,
        // which is what a free user sees.
        clickShown(string(R.string.CloseApp) + " (" + string(R.string.Premium) + ")")
        rule.waitUntil(5_000) { rule.activity.getCurrentScreen() == Screen.BuyScreen.route }
        // Opening Buy leaves the station on RESULTS instead of starting to close the app.
        assertEquals(StationStatus.RESULTS, BoosterStation.baseUiState.value.status)
    }
}
