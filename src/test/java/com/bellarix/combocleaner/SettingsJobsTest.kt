/*
 * Drives the Settings screen through Compose semantics under Robolectric. Each test waits for the
 * first-launch route, navigates to Settings, and acts on nodes found by their click labels or
 * content descriptions. It then polls SharedPreferences, station state or Robolectric shadows
 * until the expected effect appears. SharedPreferences, CleanerStation, SettingsStation and
 * PaidBilling hold state across tests in the same JVM, so tests that change it put it back in a
 * finally block.
 */
package com.bellarix.combocleaner

import android.Manifest
import android.app.LocaleManager
import android.content.Intent
import android.os.LocaleList
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.bellarix.combocleaner.enums.Language
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.stations.CleanerStation
import com.bellarix.combocleaner.stations.SettingsStation
import com.bellarix.combocleaner.stations.SettingsUiState
import com.bellarix.combocleaner.utils.SharedPreferences
import kotlin.time.Duration.Companion.days
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The Settings screen's jobs, opened from the app's start. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * A MainActivity is launched for each test, and every step below reads routes, windows and
     * permission requests through rule.activity.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the application context is fetched on each use instead of being stored when the
     * test instance is built.
     */
    private val app get() = ApplicationProvider.getApplicationContext<DemoApp>()
    private fun string(id: Int) = app.getString(id)

    /**
     * Matches a node whose OnClick action carries exactly this label. A node with no OnClick
     * action yields null and never matches, so switches and buttons are found by their click label
     * rather than their visible text.
     */
    private fun clickLabel(label: String) = SemanticsMatcher("click label $label") {
        it.config.getOrElseNullable(SemanticsActions.OnClick) { null }?.label == label
    }

    /**
     * Navigates only once the start sequence has reached first launch, then waits for the Settings
     * route. The final waitForIdle lets the Settings composition settle before any node is
     * queried.
     */
    private fun openSettings() {
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.FirstLaunchScreen.route }
        rule.activity.navigate(Screen.SettingsScreen.route)
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.SettingsScreen.route }
        rule.waitForIdle()
    }

    /**
     * Read fresh on every call, so it can serve as a waitUntil condition.
     */
    private fun premium() = MainActivity.mainActivityUiState.value.premium

    /** The next activity the app started, skipping what earlier steps started. */
    private fun nextStartedIntent(action: String): Intent {
        // nextStartedActivity pops one started intent per call, so intents with another action are
        // consumed and dropped until the wanted one arrives. If 10 seconds pass first, waitUntil
        // throws, so the non-null assertion below is reached only after a match.
        var intent: Intent? = null
        rule.waitUntil(10_000) { intent = shadowOf(app).nextStartedActivity; intent?.action == action }
        return intent!!
    }

    @Test
    fun languageIsSavedAndAppliedButLockedWhileAStationIsBusy() {
        openSettings()
        rule.onNode(clickLabel(string(R.string.SelectLanguage))).performClick()
        rule.onNodeWithText(string(R.string.Deutsch)).performClick()
        rule.waitUntil(5_000) { SharedPreferences.language == Language.Deutsch }
        val locales = app.getSystemService(LocaleManager::class.java)!!
        // With a station marked STARTED, the reopened Settings screen must show no node carrying
        // the SelectLanguage click label.
        CleanerStation.updateStatus(StationStatus.STARTED)
        try {
            // Idling the main looper on each poll runs the posted work, so the locale applied
            // through LocaleManager becomes visible; Deutsch must come out as the tag de.
            rule.waitUntil(5_000) { ShadowLooper.idleMainLooper(); locales.applicationLocales.toLanguageTags() == "de" }
            rule.activity.navigate(Screen.SettingsScreen.route)
            rule.waitForIdle()
            assertTrue(rule.onAllNodes(clickLabel(string(R.string.SelectLanguage))).fetchSemanticsNodes().isEmpty())
        } finally {
            // Resets the shared state for later tests: an idle station, an empty app locale list
            // and no chosen language.
            CleanerStation.updateStatus(StationStatus.IDLE)
            locales.applicationLocales = LocaleList.getEmptyLocaleList()
            SettingsStation.changeLanguage(null)
        }
    }

    @Test
    fun notificationsSwitchIsSavedAndSwitchingOnAsksForThePermission() {
        openSettings()
        // Without POST_NOTIFICATIONS the app starts with its notifications shown as off.
        rule.waitUntil(5_000) { !SettingsStation.settingsUiState.value.notificationsOnOff }
        // The switch's click label names the action it would take: TurnOn while it is off and
        // TurnOff while it is on. The steps below rely on this to find it in each state.
        rule.onNode(clickLabel(string(R.string.TurnOnComboCleanerNotifications))).performClick()
        rule.waitUntil(5_000) { SharedPreferences.notificationsOn }
        // No rationale to show: the app's system page opens to allow the permission.
        val intent = nextStartedIntent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The details page targets this app through a package: URI built from its package name.
        assertEquals("package:${app.packageName}", intent.dataString)
        rule.onNode(clickLabel(string(R.string.TurnOffComboCleanerNotifications))).performClick()
        rule.waitUntil(5_000) { !SharedPreferences.notificationsOn }
        // Once a rationale is due, switching on asks for POST_NOTIFICATIONS itself.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        rule.onNode(clickLabel(string(R.string.TurnOnComboCleanerNotifications))).performClick()
        // Robolectric records the last permission request on the activity's shadow, and the test
        // passes once POST_NOTIFICATIONS is among the requested permissions.
        rule.waitUntil(5_000) {
            shadowOf(rule.activity).lastRequestedPermission?.requestedPermissions
                ?.contains(Manifest.permission.POST_NOTIFICATIONS) == true
        }
    }

    @Test
    fun systemAppsAndSlidersAreSavedAndSurviveARestart() {
        openSettings()
        rule.onNode(clickLabel(string(R.string.ShowSystemApplications))).performClick()
        rule.waitUntil(5_000) { SharedPreferences.showSystemApps }
        // SetProgress sets the slider directly instead of dragging it, so the stored value is
        // exactly the number passed: 30f is saved as the Double 30.0.
        rule.onNode(hasContentDescription(string(R.string.SettingsBrightness)))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        rule.waitUntil(5_000) { SharedPreferences.brightnessPhotosSensitivity == 30.0 }
        // The node is scrolled into view before the action runs; the 90 given here is stored as a
        // Duration of 90 days.
        rule.onNode(hasContentDescription(string(R.string.OldPhotosAge))).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(90f) }
        rule.waitUntil(5_000) { SharedPreferences.oldPhotosAge == 90.days }
        // The next start builds its settings from what was saved.
        val restarted = SettingsUiState()
        assertEquals(true, restarted.showSystemApps)
        assertEquals(30.0, restarted.brightnessPhotosSensitivity, 0.0)
        assertEquals(90.days, restarted.oldPhotosAge)
    }

    @Test
    fun restoreLicenceFindsTheSubscriptionAndUnsubscribeOpensPlaySubscriptions() {
        openSettings()
        // Setting purchases on the object from PaidBilling.offering() to hold PaidBilling.purchase
        // gives the restore step a subscription to find. Premium must still be false before the
        // click.
        val play = PaidBilling.offering()
        try {
            play.purchases = listOf(PaidBilling.purchase)
            assertFalse(premium())
            rule.onNode(clickLabel(string(R.string.RestoreLicense))).performScrollTo().performClick()
            rule.waitUntil(5_000) { premium() }
            rule.onNode(clickLabel(string(R.string.Unsubscribe))).performScrollTo().performClick()
            // The Unsubscribe target carries the subscription id and this app's package name as
            // query parameters.
            assertEquals(
                "https://play.google.com/store/account/subscriptions?sku=com.bellarix.combocleaner&package=${app.packageName}",
                nextStartedIntent(Intent.ACTION_VIEW).dataString
            )
        } finally {
            // Empties the purchases and calls PaidBilling.unpaid(), so premium does not carry into
            // later tests.
            play.purchases = listOf()
            PaidBilling.unpaid()
        }
    }
}
