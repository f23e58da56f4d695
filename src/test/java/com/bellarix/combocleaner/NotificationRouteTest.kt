/*
 * Follows a tap on a posted notification. The antivirus notification carries the antivirus route,
 * and its content intent is handed to NotificationActionActivity, which must cancel the
 * notification and start MainActivity. Launching that started intent must then open the app on the
 * route. An empty compose rule is used because ActivityScenario, not the rule, launches
 * MainActivity.
 */
package com.bellarix.combocleaner

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bellarix.combocleaner.entities.NotificationData
import com.bellarix.combocleaner.entities.NotificationRemoteMessage
import com.bellarix.combocleaner.enums.NotificationType
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.stations.SettingsStation
import com.bellarix.combocleaner.utils.NotificationsUtil
import com.bellarix.combocleaner.utils.SharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationRouteTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun tappingTheAntivirusNotificationOpensTheAppAtItsRoute() {
        val app = ApplicationProvider.getApplicationContext<DemoApp>()
        val type = NotificationType.BACKGROUND_WORKER_ANTIVIRUS_SCANNED
        // Not the first launch: the app opens on the dashboard unless a route is handed over.
        SharedPreferences.firstLoad = false
        // With the notifications setting off, some types are not posted, as NotificationsTest
        // shows.
        SettingsStation.changeNotificationsOnOff(true)
        NotificationsUtil.sendNotification(
            NotificationData(
                context = app, type = type, title = "1 threat", cancelTitle = "Close", okTitle = "View",
                parcel = NotificationRemoteMessage(type.value, -1, Screen.AntivirusScreen.route)
            )
        )
        NotificationsUtil.sendDelayedNotification(app)
        val manager = app.getSystemService(NotificationManager::class.java)
        // The notification is found by its type's value as id, and savedIntent is the intent
        // wrapped in its PendingIntent.
        val tap = shadowOf(shadowOf(manager).getNotification(type.value).contentIntent).savedIntent

        // Only create() runs, and the assertions below show that it closes the notification and
        // starts MainActivity from there.
        Robolectric.buildActivity(NotificationActionActivity::class.java, tap).create()
        // The notification is closed and the app is started with the route.
        assertEquals(0, shadowOf(manager).size())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)

        ActivityScenario.launch<MainActivity>(started).use { scenario ->
            // onActivity lets the main looper run what the app posts to it (the splash closing).
            var screen: String? = null
            // The screen is read inside onActivity on every poll, until it reaches the antivirus
            // route or 15 seconds pass.
            rule.waitUntil(15_000) { scenario.onActivity { screen = it.getCurrentScreen() }; screen == Screen.AntivirusScreen.route }
        }
    }
}
