/*
 * Checks the uninstaller tabs' order and the rules for selecting apps. Three user apps and one
 * system app are installed, and two of them get opened counts. System apps are shown and a scan is
 * run. The ALL_APPS and RARELY_USED orders are compared, and hiding system apps is checked to drop
 * Zeta. Clicking the system app shows a toast, and the app itself is kept out by answering Back.
 * Start over must return the station to IDLE.
 */
package com.bellarix.combocleaner.stations

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bellarix.combocleaner.FakeDevice
import com.bellarix.combocleaner.FakeDevice.string
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.enums.UninstallerTabs
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.utils.SharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UninstallerTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Delegates to FakeDevice.clickShown with this test's rule.
     */
    private fun clickShown(text: String) = FakeDevice.clickShown(rule, text)

    @Test
    fun tileListsAppsByTabAndGuardsTheSelection() {
        FakeDevice.install("org.alpha", "Alpha", 10101)
        FakeDevice.install("org.beta", "Beta", 10102)
        FakeDevice.install("org.gamma", "Gamma", 10103)
        // Zeta is the only system app, so it is the one that appears or disappears with
        // showSystemApps.
        FakeDevice.install("org.zeta", "Zeta", 10104, system = true)
        FakeDevice.grantPermissions()
        // Beta is given 3 and Alpha 1, and the other apps get no opened call.
        FakeDevice.opened("org.beta", 3)
        FakeDevice.opened("org.alpha", 1)
        // Set before the tile opens, so the scan lists Zeta.
        SharedPreferences.showSystemApps = true

        FakeDevice.openTile(rule, R.string.UninstallerStationTitle, Screen.UninstallerScreen.route)
        rule.onNodeWithText(string(R.string.Continue)).performClick()
        rule.waitUntil(20_000) { InstalledAppsStation.baseUiState.value.status == StationStatus.RESULTS }

        // Lists a tab's package names in order, keeping only the "org." test packages.
        val order = { tab: UninstallerTabs ->
            InstalledAppsStation.sortedList(tab).map { it.uiState.value.packageName }.filter { it.startsWith("org.") }
        }
        // ALL_APPS follows the names alphabetically.
        assertEquals(listOf("org.alpha", "org.beta", "org.gamma", "org.zeta"), order(UninstallerTabs.ALL_APPS))
        // The apps with no opened call (Gamma, Zeta) come first, then Alpha with 1 before Beta
        // with 3.
        assertEquals(listOf("org.gamma", "org.zeta", "org.alpha", "org.beta"), order(UninstallerTabs.RARELY_USED))
        SharedPreferences.showSystemApps = false
        // No new scan runs, so sortedList applies the preference each time it is called.
        assertEquals(listOf("org.alpha", "org.beta", "org.gamma"), order(UninstallerTabs.ALL_APPS))
        // Restored so Zeta is listed for the click below.
        SharedPreferences.showSystemApps = true

        // A system app can't be selected; selecting this app itself must be confirmed ("Back" keeps it out).
        clickShown("Zeta")
        rule.waitForIdle()
        // The system app is refused with a toast, not selected.
        assertEquals(string(R.string.UninstallerKeepsSystemSafe), ShadowToast.getTextOfLatestToast())
        clickShown(string(R.string.app_name))
        clickShown(string(R.string.Back))
        clickShown("Alpha")
        clickShown("Beta")
        // A count of 2 proves that neither Zeta nor the app itself was selected.
        rule.waitUntil(5_000) { InstalledAppsStation.resultsUiState.value.selectedCount == 2 }

        rule.onNodeWithText(string(R.string.StartOver)).performClick()
        // Start over takes the station back to IDLE.
        rule.waitUntil(5_000) { InstalledAppsStation.baseUiState.value.status == StationStatus.IDLE }
    }
}
