package com.bellarix.combocleaner

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.res.AssetManager
import android.content.res.Resources
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.bd.android.shared.accessibility.BdAccessibilityService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowPackageManager
import org.robolectric.util.ReflectionHelpers

/**
 * The Settings app as the app's accessibility service sees it: its labels (read by resource name),
 * the app-details screen with "Storage" -> "Clear cache" and "Force stop" -> "OK", and Back, which leads to the
 * home screen; the app comes back when it starts its activity.
 * Tests using it run with @Config(shadows = [FakeSettingsApp.ServiceInfo::class, FakeSettingsApp.TextSearch::class]).
 */
object FakeSettingsApp {
    const val PKG = "com.android.settings"
    private const val HOME = "com.android.launcher"
    private val labels = linkedMapOf("storage_settings" to "Storage", "clear_cache_btn_text" to "Clear cache", "force_stop" to "Force stop", "dlg_ok" to "OK")
    private lateinit var service: BdAccessibilityService
    private var windowId = 1
    private var backs = 0
    val cleared = mutableListOf<String>()
    val stopped = mutableListOf<String>()

    fun install() {
        FakeDevice.checkActivities()
        FakeDevice.install(PKG, "Settings", 1000, system = true)
        ShadowPackageManager.resources[PKG] = object : Resources(ReflectionHelpers.callConstructor(AssetManager::class.java), null, null) {
            override fun getIdentifier(name: String, type: String?, pkg: String?) = labels.keys.indexOf(name) + 1
            override fun getString(id: Int, vararg formatArgs: Any?) = labels.values.elementAt(id - 1)
        }
        val pm = shadowOf(FakeDevice.app.packageManager)
        val details = ComponentName(PKG, "$PKG.AppDetails")
        pm.addActivityIfNotPresent(details)
        pm.addIntentFilterForActivity(details, IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("package") })
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = HOME; name = "$HOME.Home" } })
    }

    /** The user switched the app's accessibility service on; the system starts it. */
    fun accessibilityOn() {
        val app = FakeDevice.app
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${BdAccessibilityService::class.java.name}")
        service = Robolectric.setupService(BdAccessibilityService::class.java)
        show(app.packageName)
    }

    /** One moment of the device: opens the screen the app launched (details, or the app itself), goes home on Back, sends an event. */
    fun step(activity: Activity) {
        val started = shadowOf(activity).nextStartedActivity
        if (started?.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS) details(started.data!!.schemeSpecificPart)
        if (started?.component?.className == MainActivity::class.java.name) show(FakeDevice.app.packageName)
        if (shadowOf(service).globalActionsPerformed.size > backs) {
            backs++
            show(HOME)
        }
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
    }

    private fun details(pkg: String): Unit = show(PKG,
        node("Storage") { show(PKG, node("Clear cache") { cleared += pkg }) },
        node("Force stop") { show(PKG, node("OK") { stopped += pkg; details(pkg) }) })

    private fun node(text: String?, vararg children: AccessibilityNodeInfo, onClick: (() -> Unit)? = null) =
        AccessibilityNodeInfo().apply {
            this.text = text
            isEnabled = true
            isClickable = onClick != null
            children.forEach { shadowOf(this).addChild(it) }
            onClick?.let { shadowOf(this).setOnPerformActionListener { _, _ -> it(); true } }
        }

    private fun show(pkg: String, vararg nodes: AccessibilityNodeInfo) {
        val root = node(null, *nodes).apply { packageName = pkg }
        ReflectionHelpers.setField(root, "mWindowId", ++windowId)
        shadowOf(service).setRootInActiveWindow(root)
    }

    /** The system's copy of the service's configuration (Robolectric has no service connection). */
    @Implements(AccessibilityService::class)
    class ServiceInfo : ShadowAccessibilityService() {
        private val info = AccessibilityServiceInfo().apply { packageNames = arrayOf("com.android.chrome") }

        @Implementation
        protected fun getServiceInfo(): AccessibilityServiceInfo = info
    }

    /** The system's text search in a window (Robolectric's nodes have no window connection). */
    @Implements(AccessibilityNodeInfo::class)
    class TextSearch : ShadowAccessibilityNodeInfo() {
        @RealObject
        private lateinit var node: AccessibilityNodeInfo

        @Implementation
        protected fun findAccessibilityNodeInfosByText(text: String): List<AccessibilityNodeInfo> =
            (0 until node.childCount).map { node.getChild(it) }.flatMap { child ->
                listOfNotNull(child.takeIf { it.text?.contains(text, true) == true }) + child.findAccessibilityNodeInfosByText(text)
            }
    }
}
