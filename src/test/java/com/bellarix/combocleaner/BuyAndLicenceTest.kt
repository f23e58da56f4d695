/*
 * Covers buying and licensing from MainActivity. Unlock Premium on the dashboard leads through the
 * no-internet page to a plan page with no offers. PaidBilling toggles premium, and a cancelled
 * purchase keeps it. A licence key is refused by a LicenseServer created in the test. Premium is
 * read from MainActivity's UI state, and the license URL property and PaidBilling are restored in
 * finally blocks.
 */
package com.bellarix.combocleaner

import android.widget.EditText
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.stations.license.AppType
import com.bellarix.combocleaner.stations.license.LicenseServer
import com.bellarix.combocleaner.stations.license.LicenseStation
import com.bellarix.combocleaner.utils.DeviceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BuyAndLicenceTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun string(id: Int) = ApplicationProvider.getApplicationContext<DemoApp>().getString(id)

    private fun waitForRoute(route: String) =
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == route }

    private fun waitForText(id: Int, shown: Boolean = true) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(string(id))).fetchSemanticsNodes().isNotEmpty() == shown }

    private fun premium() = MainActivity.mainActivityUiState.value.premium

    private fun openDashboard() {
        waitForRoute(Screen.FirstLaunchScreen.route)
        // Goes straight to the dashboard from the intro without tapping through it.
        rule.activity.navigateBack(Screen.Dashboard.route)
        waitForRoute(Screen.Dashboard.route)
    }

    @Test
    fun unlockPremiumShowsNoInternetThenThePlanPageWithoutOffersAndTheAppStaysFree() {
        openDashboard()
        waitForText(R.string.UnlockPremium)
        rule.onNodeWithText(string(R.string.UnlockPremium)).performClick()
        waitForRoute(Screen.BuyScreen.route)
        // No settings fetched yet: the app counts as offline.
        DeviceInfo.updateInternetAvailable()
        waitForText(R.string.NoInternetConnection)
        // The back arrow leaves the No-internet page for the screen under Buy.
        rule.onAllNodesWithContentDescription("Return").onLast().performClick()
        waitForRoute(Screen.Dashboard.route)
        rule.onNodeWithText(string(R.string.UnlockPremium)).performClick()
        waitForText(R.string.NoInternetConnection)
        // Once settings are fetched, the same buy screen moves from the no-internet page to the
        // plan page.
        ServicesStandIn.fetchSettings()
        // Play can't be reached here: no special offer, so the plan page with no plans to choose.
        waitForText(R.string.PremiumFeaturesYouGet)
        assertTrue(Billing.billingUiState.value.offers.isEmpty())
        rule.onNodeWithText(string(R.string.Continue)).performClick()
        rule.waitForIdle()
        // Continuing with no offers to choose leaves the app free.
        assertFalse(premium())
        // Back from the plan page leaves the buy screen.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitForRoute(Screen.Dashboard.route)
    }

    @Test
    fun paidBillingShowsPremiumAndACancelledPurchaseKeepsIt() {
        openDashboard()
        waitForText(R.string.UnlockPremium)
        try {
            PaidBilling.paid()
            assertTrue(premium())
            // The top bar drops its "Unlock Premium" button for premium users.
            waitForText(R.string.UnlockPremium, false)
            PaidBilling.cancelled()
            assertTrue(premium())
        } finally {
            // Runs even when an assertion fails, so later tests start free; the check after it
            // confirms the reset.
            PaidBilling.unpaid()
        }
        assertFalse(premium())
    }

    @Test
    fun theLicenceKeyDialogShowsTheServersRefusal() {
        val server = LicenseServer()
        // Points licence checks at the test's server for this test only; cleared in finally.
        System.setProperty("combocleaner.licenseWebUrl", server.url())
        try {
            openDashboard()
            rule.activity.navigate(Screen.SettingsScreen.route)
            waitForRoute(Screen.SettingsScreen.route)
            waitForText(R.string.EnterLicenseKey)
            rule.onNodeWithText(string(R.string.EnterLicenseKey)).performScrollTo().performClick()
            rule.waitUntil(5_000) { ShadowAlertDialog.getLatestAlertDialog() != null }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            // An 18-character key is sent without pressing OK.
            rule.runOnUiThread { dialog.findViewById<EditText>(R.id.editText)!!.setText("ABCDEFGHIJKLMNOPQR") }
            rule.waitUntil(15_000) {
                ShadowLooper.idleMainLooper()
                // The identity comparison waits for a different dialog to replace the key dialog,
                // and the looper is idled so the server's reply is handled.
                ShadowAlertDialog.getLatestAlertDialog() !== dialog
            }
            val refusal = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            assertEquals(string(R.string.InvalidLicKey), refusal.title.toString())
            assertEquals(string(R.string.InvalidLicKey), refusal.message.toString())
            // The refusal leaves the licence type FREE and the app not premium.
            assertEquals(AppType.FREE, LicenseStation.appType)
            assertFalse(premium())
        } finally {
            System.clearProperty("combocleaner.licenseWebUrl")
            server.close()
        }
    }
}
