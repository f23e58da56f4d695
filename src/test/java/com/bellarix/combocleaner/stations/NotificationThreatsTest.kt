/*
 * Flags browser notifications from a site on the malicious list as antivirus threats, then removes
 * them through the accessibility service. Two Chrome notifications are posted, one from a listed
 * site and one from an unlisted site. The Settings app's label resources are faked. Node builds a
 * small tree of Settings screens whose clicks show the next screen. After the threat is cleared,
 * the loop answers each app-details intent and each Back action, and at the end only the listed
 * site's switch is off.
 */
package com.bellarix.combocleaner.stations

import android.app.Notification
import android.content.res.Resources
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.bd.android.shared.accessibility.BdAccessibilityService
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.FakeDevice
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.NotificationListener
import com.bellarix.combocleaner.accessibility.AccessibilityServiceEvents
import com.bellarix.combocleaner.entities.AntivirusItem
import com.bellarix.combocleaner.enums.StationStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPackageManager

/** A node of a screen the test shows: its window, its children, and what a click does. */
private class Node(
    pkg: String, private val window: Int, text: String? = null, description: String? = null, viewId: String? = null,
    checked: Boolean = false, private val kids: List<Node> = listOf(), private val onClick: (Node) -> Unit = {},
) : AccessibilityNodeInfo() {
    // The parent link is set by the parent's init, never by the node itself. A node placed under
    // two parents keeps the last one.
    private var up: Node? = null

    // Each node is clickable and enabled, so the service can click any of them.
    init {
        packageName = pkg
        this.text = text
        contentDescription = description
        viewIdResourceName = viewId
        isClickable = true
        isEnabled = true
        isChecked = checked
        // The children are built before this node, so the parent is the one that links them to
        // itself.
        kids.forEach { it.up = this }
    }

    // Lists this node and then its descendants depth first, which is the order both search methods
    // return matches in.
    private fun all(): List<Node> = listOf(this) + kids.flatMap { it.all() }
    override fun getWindowId() = window
    override fun getChildCount() = kids.size
    override fun getChild(index: Int): AccessibilityNodeInfo = kids[index]
    override fun getParent(): AccessibilityNodeInfo? = up
    // Returns true only for ACTION_CLICK, and only then runs onClick with this node. Every other
    // action returns false and changes nothing.
    override fun performAction(action: Int) = (action == ACTION_CLICK).also { if (it) onClick(this) }
    // Matches case-insensitive substrings over the whole subtree. Nodes without text never match.
    override fun findAccessibilityNodeInfosByText(text: String) = all().filter { it.text?.contains(text, true) == true }
    // The view id must match exactly.
    override fun findAccessibilityNodeInfosByViewId(viewId: String) = all().filter { it.viewIdResourceName == viewId }
}

@RunWith(RobolectricTestRunner::class)
class NotificationThreatsTest {
    @Test
    fun notificationsFromListedSitesAreThreatsAndRemovingThemTurnsTheSitesOffInChromeSettings() {
        val app = FakeDevice.app
        // Only evil.example goes on the list; news.example is the control that must stay
        // untouched.
        DemoApp.dbHandler()!!.saveMaliciousSite("evil.example")
        // setupService does not call onListenerConnected, so the test calls it to attach the
        // listener.
        val listener = Robolectric.setupService(NotificationListener::class.java).apply { onListenerConnected() }
        for ((id, site) in listOf(1 to "evil.example", 2 to "news.example"))
            // Ids 1 and 2 keep the two notifications apart. The site is carried only in the sub
            // text.
            shadowOf(listener).addActiveNotification("com.android.chrome", id, Notification.Builder(app, "web").setSubText(site).build())

        // The Settings app's own labels, which the cleaner looks for on screen.
        val labels = mapOf("notifications_label" to "Notifications", "app_settings_channel_link" to "Additional settings", "notification_switch_label" to "Show")
        FakeDevice.install("com.android.settings", "Settings", 1000, system = true)
        // The fake resources are registered for the Settings package, so its labels resolve to the
        // texts in the map.
        ShadowPackageManager.resources["com.android.settings"] = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            // The id is the key's position plus one, so "notifications_label" gives 1 and
            // "notification_switch_label" gives 3. An unknown name gives 0, as getIdentifier does
            // for a missing resource.
            override fun getIdentifier(name: String, defType: String, defPackage: String) = labels.keys.indexOf(name) + 1
            // Maps the id back by position, so 2 gives "Additional settings". An id of 0 would
            // fail here.
            override fun getString(id: Int, vararg formatArgs: Any?) = labels.values.elementAt(id - 1)
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The status is asserted right after scan returns, with no wait.
        AntivirusStation.scan(null)
        assertEquals(StationStatus.RESULTS, AntivirusStation.currentStatus())
        // single() fails unless exactly one notification was flagged, and it must be an
        // AntivirusItem.
        val threat = AntivirusStation.currentResultList().single() as AntivirusItem
        assertEquals("evil.example", threat.threatName)

        // The accessibility service and the screens it sees: Chrome's app info, its notifications, the site channels.
        val service = Robolectric.setupService(BdAccessibilityService::class.java)
        assertFalse(AccessibilityServiceEvents.isServiceConnected()) // registers the app's listener
        runCatching { service.onServiceConnected() } // the service info needs the system's connection
        // Swaps the active window's root and sends a window-state event so the service reacts to
        // the new screen.
        fun show(root: Node) {
            shadowOf(service).setRootInActiveWindow(root)
            service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
        }
        // All site switches share this id, and the description tells them apart.
        val switchId = "com.android.settings:id/switchWidget"
        // Clicking the switch only unchecks it, which is what the final checks read.
        val evil = Node("com.android.settings", 4, description = "https://evil.example", viewId = switchId, checked = true) { it.isChecked = false }
        val news = Node("com.android.settings", 4, description = "https://news.example", viewId = switchId, checked = true) { it.isChecked = false }
        // Each screen uses its own window id (2, 3, 4, and 5 for the app), so a screen change can
        // be seen from the window.
        val channels = Node("com.android.settings", 4, kids = listOf(evil, news))
        val notifications = Node("com.android.settings", 3, kids = listOf(Node("com.android.settings", 3, "Additional settings") { show(channels) }))
        val appInfo = Node("com.android.settings", 2, kids = listOf(Node("com.android.settings", 2, "Notifications") { show(notifications) }))

        // The item is selected first, and selectionChanged must come before clear so the station
        // knows what to remove.
        threat.changeSelection()
        AntivirusStation.selectionChanged()
        AntivirusStation.clear()
        // Counts the global actions already answered, so each Back is handled once.
        var backs = 0
        // Limits the loop to 20 s; the assertTrue below fails the test once the limit has passed.
        val end = System.currentTimeMillis() + 20_000
        while (AntivirusStation.currentStatus() != StationStatus.FINISHED) {
            assertTrue(System.currentTimeMillis() < end)
            // Each call takes the next queued intent, so every started activity is answered once.
            val started = shadowOf(activity).nextStartedActivityForResult?.intent
            if (started?.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS) show(appInfo)
            // Back from the settings returns to the app.
            if (shadowOf(service).globalActionsPerformed.size > backs) backs++.also { show(Node(app.packageName, 5)) }
            // Runs the work posted to the main looper. The short sleep lets the other threads move
            // on between passes.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertFalse(evil.isChecked)
        assertTrue(news.isChecked)
        // Only the flagged notification counts as cleaned.
        assertEquals(1, AntivirusStation.currentCleanedCount())
        assertTrue(AntivirusStation.currentResultList().isEmpty())
    }
}
