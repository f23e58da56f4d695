/*
 * Drives the cleaner tile through a premium hidden-cache clean with Compose UI actions and a fake
 * Settings app. An installed junk app is given storage figures, and the scan is awaited. The test
 * then marks the single hidden-cache item by hand and presses Clean twice. The first press only
 * opens the accessibility permission dialog. After the service is switched on and the dialog
 * closes, the second press is answered by stepping the fake Settings screens until the cache is
 * cleared. Station singletons and the fake helpers carry all state between steps, so the calls
 * must run in this order.
 */
package com.bellarix.combocleaner.stations

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bellarix.combocleaner.FakeDevice
import com.bellarix.combocleaner.FakeDevice.string
import com.bellarix.combocleaner.FakeSettingsApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.PaidBilling
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.screens.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The two FakeSettingsApp shadows are registered for this class only, so every test here sees the
 * fake service info and on-screen text search.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeSettingsApp.ServiceInfo::class, FakeSettingsApp.TextSearch::class])
class HiddenCacheCleanTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun premiumCleanAsksForAccessibilityThenClearsTheCacheInSettings() {
        FakeDevice.install("com.example.junk", "Junk", 10101)
        // The cleaned size asserted at the end, 4096, matches the last number passed here.
        FakeDevice.storage("com.example.junk", 1000, 4096)
        FakeDevice.grantPermissions()
        FakeSettingsApp.install()
        FakeDevice.openTile(rule, R.string.Cleaner, Screen.CleanerScreen.route)
        // Payment is granted only after the tile is open, before Continue starts the scan.
        PaidBilling.paid()
        rule.onNodeWithText(string(R.string.Continue)).performClick()
        // The condition is polled for up to 20 s, and the test fails if the scan never reaches the
        // results state.
        rule.waitUntil(20_000) { CleanerStation.currentStatus() == StationStatus.RESULTS }
        // The double-bang fails if the station has no hidden cache, and single() fails unless it
        // holds exactly one item, the junk app. The flag is set directly instead of through a
        // click.
        CleanerStation.hiddenCache!!.uiState.value.items.single().selected = true
        // Because the flag was changed behind the station's back, the station is told to recompute
        // its selection before Clean is pressed.
        CleanerStation.selectionChanged()

        // Without the accessibility service, its permission comes first and nothing is cleaned.
        rule.onNodeWithText(string(R.string.Clean)).performClick()
        rule.waitUntil(5_000) { PermissionsStation.uiState.value.showDialog }
        // The status is checked while the dialog is up, to prove the first press started no clean.
        assertEquals(StationStatus.RESULTS, CleanerStation.currentStatus())
        FakeSettingsApp.accessibilityOn()
        // After the service is switched on, callBack lets the permission station recheck it and
        // close the dialog.
        PermissionsStation.callBack()
        rule.waitUntil(5_000) { !PermissionsStation.uiState.value.showDialog }

        // Settings -> app details -> Storage -> "Clear cache", then Back to the app.
        rule.onNodeWithText(string(R.string.Clean)).performClick()
        // The wait is long because each poll advances the fake Settings app by only one screen, as
        // the next line shows.
        rule.waitUntil(30_000) {
            // Calling step inside the condition is what moves the clean forward, so the condition
            // must keep being polled until it holds.
            FakeSettingsApp.step(rule.activity)
            // Both halves are needed. The package must be cleared, and the station must have left
            // cleaning for either RESULTS or FINISHED, because either end state is accepted.
            FakeSettingsApp.cleared.isNotEmpty() &&
                CleanerStation.currentStatus().let { it == StationStatus.RESULTS || it == StationStatus.FINISHED }
        }
        assertEquals(listOf("com.example.junk"), FakeSettingsApp.cleared)
        assertEquals(4096L, CleanerStation.currentCleanedSize())
        // Once its cache is cleared, the hidden-cache category is dropped, not left empty.
        assertNull(CleanerStation.hiddenCache)
    }
}
