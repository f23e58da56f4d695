/*
 * Checks the uninstaller's by-size order and its removal of the selected apps. Four apps with
 * known sizes are installed, scanned and listed by size. The app itself is selected after
 * confirmation and then deselected, and two apps are selected. Removal starts one delete intent
 * after the other, and the wait loop answers each prompt. Only one app really disappears, so the
 * cleaned count is 1 and the list loses only that app.
 */
package com.bellarix.combocleaner.stations

import android.app.Activity
import android.content.Intent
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
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UninstallerRemoveTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Delegates to FakeDevice.clickShown with this test's rule.
     */
    private fun clickShown(text: String) = FakeDevice.clickShown(rule, text)

    @Test
    fun bySizeTabThenRemoveAppsPromptsEachInTurnAndCountsTheRemovedOnes() {
        // The sizes order beta (50 000) before alpha (30 000). Delta and gamma tie at 10 000, and
        // the expected order puts delta first.
        listOf("org.alpha" to 30_000L, "org.beta" to 50_000L, "org.delta" to 10_000L, "org.gamma" to 10_000L)
            .forEachIndexed { i, (pkg, bytes) ->
                FakeDevice.install(pkg, pkg.substring(4).replaceFirstChar { it.uppercase() }, 10101 + i)
                FakeDevice.storage(pkg, bytes, 0)
            }
        // Permissions are granted before the tile opens.
        FakeDevice.grantPermissions()
        FakeDevice.openTile(rule, R.string.UninstallerStationTitle, Screen.UninstallerScreen.route)
        rule.onNodeWithText(string(R.string.Continue)).performClick()
        rule.waitUntil(20_000) { InstalledAppsStation.baseUiState.value.status == StationStatus.RESULTS }
        // Only "org." packages are compared, so the app itself and other installed packages do not
        // affect the order.
        assertEquals(listOf("org.beta", "org.alpha", "org.delta", "org.gamma"),
            InstalledAppsStation.sortedList(UninstallerTabs.BY_SIZE).map { it.uiState.value.packageName }.filter { it.startsWith("org.") })

        // Selecting this app itself is confirmed first; deselecting it is not.
        clickShown(string(R.string.app_name))
        // Accepting the confirmation is what selects the app itself, which brings the count to 1.
        clickShown(string(R.string.UninstallComboCleanerAcceptTitle))
        rule.waitUntil(5_000) { InstalledAppsStation.resultsUiState.value.selectedCount == 1 }
        // This second click removes the app itself again, so the count of 2 comes from Alpha and
        // Beta alone.
        clickShown(string(R.string.app_name))
        clickShown("Alpha")
        clickShown("Beta")
        rule.waitUntil(5_000) { InstalledAppsStation.resultsUiState.value.selectedCount == 2 }

        // One uninstall prompt after the other: Alpha is removed, Beta's prompt is cancelled.
        clickShown(string(R.string.RemoveApps))
        val prompted = mutableListOf<String>()
        rule.waitUntil(10_000) {
            // Takes the next started activity only if it is a delete intent. For a
            // "package:org.alpha" URI, schemeSpecificPart is the package name.
            shadowOf(rule.activity).nextStartedActivityForResult?.intent?.takeIf { it.action == Intent.ACTION_DELETE }?.let {
                val pkg = it.data!!.schemeSpecificPart
                prompted += pkg
                // Both prompts are answered with RESULT_OK, but only org.alpha is removed from the
                // package manager. The cleaned count of 1 shows that removal counts, not the
                // result code.
                if (pkg == "org.alpha") shadowOf(rule.activity.packageManager).deletePackage(pkg)
                shadowOf(rule.activity).receiveResult(it, Activity.RESULT_OK, null)
            }
            // The wait ends only after both prompts were seen and the station is back on its
            // results.
            prompted.size == 2 && InstalledAppsStation.baseUiState.value.status == StationStatus.RESULTS
        }
        // The prompts came one at a time, in the order alpha then beta.
        assertEquals(listOf("org.alpha", "org.beta"), prompted)
        assertEquals(1, InstalledAppsStation.baseUiState.value.cleanedCount)
        // Only alpha has left the by-size list.
        assertEquals(listOf("org.beta", "org.delta", "org.gamma"),
            InstalledAppsStation.sortedList(UninstallerTabs.BY_SIZE).map { it.uiState.value.packageName }.filter { it.startsWith("org.") })
    }
}
