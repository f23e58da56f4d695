/*
 * Checks that the real-time protection switch on the antivirus screen needs premium, is saved in
 * SharedPreferences.realtimeOn, and is turned off on resume once premium is gone. A free user's
 * click leads to the buy screen. Paying turns protection on, and after navigating back the switch
 * is toggled off and on. Billing is then revoked and onResume is called directly, which must clear
 * the flag.
 */
package com.bellarix.combocleaner.stations

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.platform.app.InstrumentationRegistry
import com.bellarix.combocleaner.FakeDevice
import com.bellarix.combocleaner.FakeDevice.string
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.PaidBilling
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.utils.SharedPreferences
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RealTimeSwitchTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun realTimeSwitchIsPremiumPersistedAndTurnedOffOnResumeWithoutPremium() {
        FakeDevice.openTile(rule, R.string.Antivirus, Screen.AntivirusScreen.route)
        // A free user is led to the buy screen.
        FakeDevice.clickShown(rule, string(R.string.RealTimeProtection) + " (" + string(R.string.Premium) + ")")
        // The screen route is polled until the buy screen is current.
        rule.waitUntil(5_000) { rule.activity.getCurrentScreen() == Screen.BuyScreen.route }
        // Becoming premium turns real-time protection on.
        PaidBilling.paid()
        // The flag is read right after paying, with no wait, so becoming paid sets it at once.
        assertTrue(SharedPreferences.realtimeOn)
        rule.activity.navigateBack()
        rule.waitUntil(5_000) { rule.activity.getCurrentScreen() == Screen.AntivirusScreen.route }
        // After payment the label no longer carries the premium suffix, so the plain text is
        // clicked.
        FakeDevice.clickShown(rule, string(R.string.RealTimeProtection))
        rule.waitUntil(5_000) { !SharedPreferences.realtimeOn }
        // A second click turns it back on, so the later resume has something to switch off.
        FakeDevice.clickShown(rule, string(R.string.RealTimeProtection))
        rule.waitUntil(5_000) { SharedPreferences.realtimeOn }

        // No longer premium: the next resume switches it off.
        PaidBilling.unpaid()
        // Calls onResume directly on the UI thread, without pausing the activity first.
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnResume(rule.activity) }
        rule.waitUntil(5_000) { !SharedPreferences.realtimeOn }
    }
}
