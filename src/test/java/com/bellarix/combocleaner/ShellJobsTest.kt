/*
 * Exercises MainActivity's shell under Robolectric: start routes, first-launch pages, the drawer,
 * the top bar, dashboard tiles, links, dialogs, orientation and crash keys. Tests act through
 * Compose semantics and check routes, preferences, started intents and shadow state. Each test
 * first waits for the first-launch route, or reaches its screen from there through openRoute, then
 * polls with waitUntil because navigation and preference writes land asynchronously.
 * DemoApp.ActivityIsStopping is awaited before each test and after the class, so a new activity
 * never starts while the previous one is still stopping. Tests that change shared state restore it
 * in finally blocks.
 */
package com.bellarix.combocleaner

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Rect
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import org.robolectric.annotation.GraphicsMode
import org.junit.AfterClass
import org.junit.Before
import androidx.test.core.app.ApplicationProvider
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowLayoutInfo
import com.bellarix.combocleaner.entities.CcAlertDialogModel
import com.bellarix.combocleaner.enums.CcOrientation
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.enums.ThemeType
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.screens.firstLaunchScreenIndex
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.stations.ComboStation
import com.bellarix.combocleaner.stations.PermissionsStation
import com.bellarix.combocleaner.stations.SettingsStation
import com.bellarix.combocleaner.utils.SharedPreferences
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** The shell's jobs, driven from MainActivity as a user does. */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    /**
     * Launches MainActivity for each test. Every route, window and permission check goes through
     * rule.activity.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<DemoApp>()
    private fun string(id: Int) = app.getString(id)

    companion object {
        /** The next test class's app loads only once this class's last activity has stopped. */
        @JvmStatic
        @AfterClass
        fun waitForTheLastActivityToStop() {
            // Polls every 100 ms for up to 60 seconds. A static @AfterClass method has no Compose
            // rule to wait with, and unlike the @Before wait this loop ends quietly on timeout
            // instead of failing.
            val deadline = System.currentTimeMillis() + 60_000
            while (DemoApp.ActivityIsStopping && System.currentTimeMillis() < deadline) Thread.sleep(100)
        }
    }

    /** The app loads once per process; a test waits until the last test's activity has stopped. */
    @Before
    fun waitForThePreviousActivityToStop() = rule.waitUntil(60_000) { !DemoApp.ActivityIsStopping }

    /**
     * Compares the route string from getCurrentScreen, allowing 15 seconds for the app's start
     * sequence.
     */
    private fun waitForRoute(route: String) =
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == route }

    /**
     * Counts the nodes whose text matches. Unlike onNodeWithText, this does not fail while no such
     * node exists yet.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Navigates only after first launch is showing, then waits for the target route, so every test
     * starts from the same point whatever the start sequence does.
     */
    private fun openRoute(route: String) {
        waitForRoute(Screen.FirstLaunchScreen.route)
        rule.activity.navigate(route)
        waitForRoute(route)
    }

    /** The next activity the app started (through the activity or the application context). */
    private fun nextStartedIntent(): Intent {
        // Takes whichever intent was started first and pops it, so each call consumes one intent;
        // a test that starts two activities reads them in order.
        var intent: Intent? = null
        rule.waitUntil(10_000) { intent = shadowOf(app).nextStartedActivity; intent != null }
        return intent!!
    }

    /**
     * Matches a node whose OnClick action has exactly this label; nodes without OnClick never
     * match.
     */
    private fun clickLabel(label: String) = SemanticsMatcher("click label $label") {
        it.config.getOrElseNullable(SemanticsActions.OnClick) { null }?.label == label
    }

    @Test
    fun splashOpensTheDashboardOnceTheIntroWasSeen() {
        waitForRoute(Screen.FirstLaunchScreen.route)
        // firstLoad is cleared only after the start has reached first launch, so only the splash
        // opened next sees it as false.
        SharedPreferences.firstLoad = false
        rule.activity.navigate(Screen.SplashScreen.route)
        waitForRoute(Screen.SplashScreen.route)
        waitForRoute(Screen.Dashboard.route)
    }

    @Test
    fun firstLaunchUpgradeNowOpensBuyOverTheDashboardAndClearsFirstLoad() {
        waitForRoute(Screen.FirstLaunchScreen.route)
        // The intro path under test requires firstLoad to be true when first launch shows.
        assertEquals(true, SharedPreferences.firstLoad)
        // The page index is process-wide; an earlier test in this JVM may have left the thanks page.
        rule.runOnUiThread { firstLaunchScreenIndex = 0 }
        rule.onNodeWithText(string(R.string.GetStarted)).performClick()
        waitForText(string(R.string.UpgradeNow))
        rule.onNodeWithText(string(R.string.UpgradeNow)).performClick()
        waitForRoute(Screen.BuyScreen.route)
        // Buy opens over the dashboard.
        rule.activity.navigateBack()
        // Back from Buy must land on the dashboard, which shows that Buy was pushed over it.
        waitForRoute(Screen.Dashboard.route)
        // The dashboard's first show clears firstLoad, so the intro shows once.
        rule.waitUntil(5_000) { !SharedPreferences.firstLoad }
    }

    @Test
    fun firstLaunchGetStartedShowsTheThanksPageAndBackReturnsToTheIntro() {
        waitForRoute(Screen.FirstLaunchScreen.route)
        rule.runOnUiThread { firstLaunchScreenIndex = 0 }
        rule.onNodeWithText(string(R.string.GetStarted)).performClick()
        waitForText(string(R.string.ThankYouForInstalling))
        // Back on the thanks page returns to the intro.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText(string(R.string.GetStarted))
    }

    @Test
    fun backClosesTheOpenDrawerAndStaysOnTheDashboard() {
        openRoute(Screen.Dashboard.route)
        rule.onNode(clickLabel(string(R.string.OpenSideMenu))).performClick()
        // The drawer counts as open once a node labelled CloseSideMenu exists. After Back, the
        // OpenSideMenu label returns, and isFinishing being false shows that Back did not close
        // the activity.
        rule.waitUntil(5_000) { rule.onAllNodes(clickLabel(string(R.string.CloseSideMenu))).fetchSemanticsNodes().isNotEmpty() }
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(5_000) { rule.onAllNodes(clickLabel(string(R.string.OpenSideMenu))).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(Screen.Dashboard.route, rule.activity.getCurrentScreen())
        assertFalse(rule.activity.isFinishing)
    }

    @Test
    fun topBarSupportOpensTheSupportFormForPremium() {
        openRoute(Screen.Dashboard.route)
        // Premium is switched on after the dashboard shows. The Support action is the node with
        // both the Open click label and the Support text, and it is awaited because the premium
        // change reaches the UI asynchronously.
        PaidBilling.paid()
        try {
            val support = clickLabel(string(R.string.Open)) and hasText(string(R.string.Support))
            rule.waitUntil(5_000) { rule.onAllNodes(support).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(support).performClick()
            waitForRoute(Screen.SupportScreen.route)
        } finally {
            PaidBilling.unpaid()
        }
    }

    @Test
    fun dashboardAsksForNotificationsOnFirstShowAndATileOpensItsStationRoute() {
        openRoute(Screen.Dashboard.route)
        // The first dashboard show must request POST_NOTIFICATIONS. The tile is the first node
        // with the Cleaner text, because that text can match more than one node.
        rule.waitUntil(5_000) {
            shadowOf(rule.activity).lastRequestedPermission?.requestedPermissions
                ?.contains(android.Manifest.permission.POST_NOTIFICATIONS) == true
        }
        rule.onAllNodes(hasText(string(R.string.Cleaner))).onFirst().performClick()
        waitForRoute(Screen.CleanerScreen.route)
    }

    @Test
    fun topBarUnlockPremiumOpensBuy() {
        openRoute(Screen.Dashboard.route)
        rule.onNodeWithText(string(R.string.UnlockPremium)).performClick()
        waitForRoute(Screen.BuyScreen.route)
    }

    @Test
    fun sideDrawerOpensSettings() {
        openRoute(Screen.Dashboard.route)
        rule.onNode(clickLabel(string(R.string.OpenSideMenu))).performClick()
        // The drawer's ComboCleanerFree text marks it as open before its Settings entry is
        // clicked.
        waitForText(string(R.string.ComboCleanerFree))
        rule.onNodeWithText(string(R.string.SettingsStationTitle)).performClick()
        waitForRoute(Screen.SettingsScreen.route)
    }

    @Test
    fun settingsDarkThemeIsSavedAndColoursTheBars() {
        openRoute(Screen.SettingsScreen.route)
        try {
            // Invokes the OnClick semantics action directly instead of sending a touch.
            rule.onNodeWithText(string(R.string.Dark)).performSemanticsAction(SemanticsActions.OnClick)
            rule.waitUntil(5_000) { SharedPreferences.theme == ThemeType.DARK }
            rule.waitForIdle()
            // waitForIdle lets the window update before the status bar colour is compared with the
            // black colour resource.
            assertEquals(app.getColor(R.color.black), rule.activity.window.statusBarColor)
        } finally {
            // Puts the theme back to SYSTEM so later tests start with it.
            SettingsStation.changeThemeTo(ThemeType.SYSTEM)
        }
    }

    /** The links are found where the text is really laid out (native graphics). */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun firstLaunchEulaAndPrivacyLinksOpenTheBrowser() {
        waitForRoute(Screen.FirstLaunchScreen.route)
        val agreement = rule.onNode(hasText(string(R.string.AgreementSentance02link01Text), substring = true))
        for ((link, url) in listOf(R.string.AgreementSentance02link01Text to "https://www.product.example/eula/",
                R.string.AgreementSentance04Link02Text to "https://www.product.example/privacy-policy/")) {
            // The node is fetched on each pass, so its layout is read from the current semantics
            // tree.
            val node = agreement.fetchSemanticsNode()
            val layout = mutableListOf<TextLayoutResult>()
            // GetTextLayoutResult fills the list with the node's text layout, and single() below
            // asserts there is exactly one.
            node.config[SemanticsActions.GetTextLayoutResult].action!!(layout)
            // Clicks the centre of the box around the character one past the start of the link
            // text, so the click falls inside the link. For a link text starting at offset 40,
            // character 41's box is used; if the text were missing, indexOf gives -1 and the first
            // character's box is used.
            val box = layout.single().getBoundingBox(layout.single().layoutInput.text.indexOf(string(link)) + 1)
            agreement.performTouchInput { click(box.center) }
            assertEquals(url, nextStartedIntent().dataString)
        }
    }

    @Test
    fun aboutLinkOpensTheBrowser() {
        openRoute(Screen.AboutScreen.route)
        // The link is found by its displayed address, and the opened intent must be a VIEW of the
        // same address.
        rule.onNodeWithText("https://www.vendor.example/eula/").performClick()
        val intent = nextStartedIntent()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.vendor.example/eula/", intent.dataString)
    }

    @Test
    fun vpnTileIsRecommendedWithoutAVpnAppAndOpensVpnSettings() {
        openRoute(Screen.Dashboard.route)
        // The Recommended text is awaited before the VPN tile is clicked; the started intent's
        // action is compared as a literal string.
        waitForText(string(R.string.Recommended))
        rule.onAllNodes(hasText(string(R.string.VPN))).onFirst().performClick()
        assertEquals("android.net.vpn.SETTINGS", nextStartedIntent().action)
    }

    @Test
    fun comboScanAsksForPermissionsThenScansEveryStation() {
        // Robolectric's user environment has no external storage dir until one is added.
        ShadowEnvironment.addExternalDir("sdcard")
        // Usage and all-files access are allowed by Robolectric's app ops; the listener access is not.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
        // Opened only after external storage exists and listener access is cleared, so the scan
        // has to stop at the permission screen.
        openRoute(Screen.Dashboard.route)
        rule.onNodeWithText(string(R.string.StartComboScan)).performClick()
        waitForText(string(R.string.PermissionScreenDescription))
        // While the permission screen shows, the secure setting is made to name this app's
        // listener, using a component name relative to the package.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "${app.packageName}/.Listener")
        // Clicks the last node with the Return click label, since more than one may exist.
        rule.onAllNodes(clickLabel("Return")).onLast().performClick()
        // The scan is awaited in two phases: STARTED within 10 seconds, then FINISHED within 60.
        rule.waitUntil(10_000) { ComboStation.currentStatus() == StationStatus.STARTED }
        waitForText(string(R.string.Scanning))
        rule.waitUntil(60_000) { ComboStation.currentStatus() == StationStatus.FINISHED }
    }

    @Test
    fun permissionsDialogOpensListenerSettingsAndRunsTheCallbackOnceGranted() {
        ShadowEnvironment.addExternalDir("sdcard")
        FakeDevice.checkActivities()
        waitForRoute(Screen.FirstLaunchScreen.route)
        val listenerSettings = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        // Registers a resolvable activity for the listener settings intent, so the package manager
        // finds an activity for it.
        shadowOf(app.packageManager).addResolveInfoForIntent(listenerSettings, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Usage" }
        })
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
        var granted = false
        // Asks for the NOTIFICATIONS permission type with the dashboard route and a callback that
        // sets granted.
        PermissionsStation.requestPermissions(arrayOf(PermissionType.NOTIFICATIONS), Screen.Dashboard.route, { granted = true })
        waitForText(string(R.string.PermissionScreenDescription))
        rule.onNodeWithText(string(R.string.OpenSettings)).performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextStartedIntent().action)
        // The callback must not have run while access is off. Once the secure setting names this
        // app's listener, it must run within 10 seconds with no further click.
        assertTrue(!granted)
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "${app.packageName}/.Listener")
        rule.waitUntil(10_000) { granted }
    }

    @Test
    fun alertDialogShowsTheModelAndRunsAccept() {
        waitForRoute(Screen.FirstLaunchScreen.route)
        var accepted = false
        // Only the last lambda sets accepted, so the test passes only if clicking Accept runs that
        // one.
        rule.activity.updateAlertModel(
            CcAlertDialogModel(true, "Alert title", "Alert message", "Cancel", "Accept", {}, { accepted = true })
        )
        waitForText("Alert message")
        rule.onNodeWithText("Accept").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(5_000) { accepted }
    }

    @Test
    fun phoneStartsInPortraitAndTabletopPostureTurnsLandscape() {
        waitForRoute(Screen.FirstLaunchScreen.route)
        rule.waitUntil(5_000) { MainActivity.mainActivityUiState.value.orientation == CcOrientation.PORTRAIT }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, rule.activity.requestedOrientation)
        // A half-opened horizontal fold with zero-height bounds across an 800-pixel width
        // describes the tabletop posture.
        val tabletop = object : FoldingFeature {
            override val bounds = Rect(0, 400, 800, 400)
            override val isSeparating = false
            override val occlusionType = FoldingFeature.OcclusionType.NONE
            override val orientation = FoldingFeature.Orientation.HORIZONTAL
            override val state = FoldingFeature.State.HALF_OPENED
        }
        // OrientationFromLayoutAction runs directly on the UI thread with a layout holding only
        // that fold, and requestedOrientation must then be landscape.
        rule.runOnUiThread { OrientationFromLayoutAction(WindowLayoutInfo(listOf(tabletop)), rule.activity).invoke() }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, rule.activity.requestedOrientation)
    }

    @Test
    fun eachNavigationSetsTheCurrentScreenCrashKey() {
        // Polls the currentScreen crash key until its value ends with a colon followed by the
        // route; only that suffix of the value is checked.
        val keyNames = { route: String ->
            rule.waitUntil(5_000) { Firebase.crashlytics.customKeys["currentScreen"]?.endsWith(":$route") == true }
        }
        // Each key is written on a thread of its own: the start's key is in before the next navigation, so it can't land last.
        waitForRoute(Screen.FirstLaunchScreen.route)
        keyNames(Screen.FirstLaunchScreen.route)
        openRoute(Screen.AboutScreen.route)
        keyNames(Screen.AboutScreen.route)
    }
}
