/*
 * Runs the Booster's close-apps flow as a premium user in a Robolectric MainActivity, with
 * accessibility service info and text search shadowed by FakeSettingsApp. Two apps are installed
 * with 30,000 and 20,000 bytes of storage, then selected on the Times opened tab and closed. On
 * every poll the test steps FakeSettingsApp until the station finishes, recording whether the
 * FORCE_CLOSE notification appeared. It checks that the apps were stopped in order, that the
 * notification is gone afterwards, and that the report shows two apps closed and 50,000 bytes
 * released.
 */
package com.bellarix.combocleaner.stations

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bellarix.combocleaner.FakeDevice
import com.bellarix.combocleaner.FakeDevice.string
import com.bellarix.combocleaner.FakeSettingsApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.PaidBilling
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.NotificationType
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.screens.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeSettingsApp.ServiceInfo::class, FakeSettingsApp.TextSearch::class])
class BoosterCloseAppsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun clickShown(text: String) = FakeDevice.clickShown(rule, text)

    @Test
    fun premiumCloseForceStopsTheSelectedAppsInSettingsAndReportsThem() {
        FakeDevice.install("org.alpha", "Alpha", 10101)
        FakeDevice.install("org.beta", "Beta", 10102)
        FakeDevice.storage("org.alpha", 30_000, 0)
        FakeDevice.storage("org.beta", 20_000, 0)
        FakeDevice.grantPermissions()
        FakeSettingsApp.install()
        FakeSettingsApp.accessibilityOn()
        FakeDevice.openTile(rule, R.string.Booster, Screen.BoosterScreen.route)
        // Premium is granted before Continue starts the scan, so the close that follows runs as a
        // paid action.
        PaidBilling.paid()
        rule.onNodeWithText(string(R.string.Continue)).performClick()
        rule.waitUntil(20_000) { BoosterStation.baseUiState.value.status == StationStatus.RESULTS }
        // The apps are picked on the Times opened tab; waitForIdle lets the tab's list settle
        // before the rows are clicked.
        clickShown(string(R.string.BoosterTabTimesOpened))
        rule.waitForIdle()
        clickShown("Alpha")
        clickShown("Beta")
        rule.waitUntil(5_000) { BoosterStation.resultsUiState.value.selectedCount == 2 }

        // Each app: details -> "Force stop" -> "OK"; then Back to the app. "Please don't touch" stays up meanwhile.
        clickShown(string(R.string.CloseApps))
        val notifications = FakeDevice.app.getSystemService(NotificationManager::class.java)!!
        var pleaseDontTouch = false
        // The notification check sits inside the loop because the notification is up only while
        // closing runs; afterwards it must be gone.
        rule.waitUntil(30_000) {
            FakeSettingsApp.step(rule.activity)
            pleaseDontTouch = pleaseDontTouch || notifications.activeNotifications.any { it.id == NotificationType.FORCE_CLOSE.value }
            BoosterStation.baseUiState.value.status == StationStatus.FINISHED
        }
        // The stopped list records the packages in the order they were force-stopped, which
        // follows the selection order.
        assertEquals(listOf("org.alpha", "org.beta"), FakeSettingsApp.stopped)
        assertTrue(pleaseDontTouch && notifications.activeNotifications.none { it.id == NotificationType.FORCE_CLOSE.value })
        rule.waitUntil(5_000) {
            // Sums the matches of both texts: 2 when each appears once, with AppsClosed for 2 apps
            // and ReleasedMB for 30,000 + 20,000 = 50,000 bytes as formatted by toBytesString.
            FakeDevice.count(rule, string(R.string.AppsClosed, 2)) + FakeDevice.count(rule, string(R.string.ReleasedMB, 50_000L.toBytesString())) == 2
        }

        clickShown(string(R.string.BackToDashBoard))
        // Going back to the dashboard returns the station to IDLE.
        rule.waitUntil(5_000) { BoosterStation.baseUiState.value.status == StationStatus.IDLE }
    }
}
