/*
 * Sets up Robolectric device state for the app's tests and drives its Compose UI. Packages, app
 * ops, secure settings, storage stats and usage events all go through the shadows of the
 * application context's system services, so they last for the current test and must be set before
 * app code reads them. The click helpers work on an AndroidComposeTestRule's semantics tree, and
 * openTile expects the activity to be on the first-launch route when it is called.
 */
package com.bellarix.combocleaner

import android.app.AppOpsManager
import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.bellarix.combocleaner.screens.Screen
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowUsageStatsManager
import org.robolectric.shadows.StorageVolumeBuilder
import org.robolectric.util.ReflectionHelpers
import java.util.UUID

/** Fake packages, usage events and granted accesses, set through Robolectric's shadows. */
object FakeDevice {
    val app: DemoApp get() = ApplicationProvider.getApplicationContext()

    fun string(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * Registers pkg both as an installed package and as an answer to the launcher query (MAIN with
     * LAUNCHER), so it counts as installed and launchable. Example: system = true and stopped =
     * false gives flags FLAG_SYSTEM only, while both false gives 0.
     */
    fun install(pkg: String, label: String, uid: Int, system: Boolean = false, stopped: Boolean = false) {
        val info = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
            this.uid = uid
            category = ApplicationInfo.CATEGORY_PRODUCTIVITY
            flags = (if (system) ApplicationInfo.FLAG_SYSTEM else 0) or (if (stopped) ApplicationInfo.FLAG_STOPPED else 0)
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        // The launcher entry reuses the same ApplicationInfo, so its label, uid and flags match
        // the installed package.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = info } })
    }

    /** As on a device, an intent no activity answers fails; the system's dialog answers runtime permission requests. */
    fun checkActivities() {
        // With this on, Robolectric's startActivity throws when no activity resolves the intent,
        // instead of accepting any intent.
        shadowOf(app).checkActivities(true)
        // This is the intent the platform builds for a runtime permission request, and giving it a
        // resolving activity keeps such a request from failing under the check above.
        val ask = app.packageManager.buildRequestPermissionsIntent(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS))
        shadowOf(app.packageManager).addResolveInfoForIntent(ask,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = ask.`package`; name = "GrantPermissions" } })
    }

    /** Usage access, all-files access and notification access, as the permission screens would leave them. */
    fun grantPermissions() {
        // Adds an external storage directory, so code that looks for external files finds one.
        ShadowEnvironment.addExternalDir("sd")
        shadowOf(app.packageManager).setPackagesForUid(app.applicationInfo.uid, app.packageName)
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        // The value is a flattened component name (package, slash, class) that lists the app's
        // notification listener as enabled.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "${app.packageName}/${app.packageName}.Listener")
    }

    /** The package's app and cache bytes on the primary volume, as StorageStatsManager reports them. */
    fun storage(pkg: String, appBytes: Long, cacheBytes: Long) {
        // Reuses the first existing volume, or else builds a mounted primary one on the external
        // storage directory and registers it, so repeated calls put their stats on the same
        // volume.
        val storage = app.getSystemService(StorageManager::class.java)!!
        val volume = storage.storageVolumes.firstOrNull() ?: StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(),
            "Internal", Process.myUserHandle(), "mounted").setIsPrimary(true).build().also { shadowOf(storage).addStorageVolume(it) }
        // StorageStats has no public constructor or setters, so it is built and filled by
        // reflection.
        val stats = ReflectionHelpers.callConstructor(StorageStats::class.java)
        ReflectionHelpers.setField(stats, "codeBytes", appBytes)
        ReflectionHelpers.setField(stats, "cacheBytes", cacheBytes)
        // The stats are keyed by volume UUID, package and current user, the same keys a
        // StorageStatsManager query uses.
        shadowOf(app.getSystemService(StorageStatsManager::class.java))
            .addStorageStats(UUID.fromString(volume.uuid), pkg, Process.myUserHandle(), stats)
    }

    /** The app was brought to the foreground [times] times in the last days. */
    fun opened(pkg: String, times: Int) {
        val usm = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        repeat(times) {
            // Session i starts i+1 hours ago and lasts one minute. For example, times = 3 gives
            // foreground events 1, 2 and 3 hours before now, each followed by a background event
            // 60 seconds later.
            val at = System.currentTimeMillis() - (it + 1) * 3_600_000L
            usm.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setTimeStamp(at)
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build())
            usm.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setTimeStamp(at + 60_000)
                .setEventType(UsageEvents.Event.MOVE_TO_BACKGROUND).build())
        }
    }

    fun count(rule: AndroidComposeTestRule<*, MainActivity>, text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    /** Taps the node with [text] that is on screen (pager pages and the drawer hold hidden copies). */
    fun clickShown(rule: AndroidComposeTestRule<*, MainActivity>, text: String) {
        // Checks each match in order and clicks the first one that passes assertIsDisplayed. If
        // none does, first throws NoSuchElementException.
        val nodes = rule.onAllNodes(hasText(text))
        (0 until nodes.fetchSemanticsNodes().size).map { nodes[it] }
            .first { runCatching { it.assertIsDisplayed() }.isSuccess }.performClick()
    }

    /** First launch -> "Continue free" -> dashboard, then a tap on the feature's tile. */
    fun openTile(rule: AndroidComposeTestRule<*, MainActivity>, titleId: Int, route: String) {
        // Each wait lets a navigation settle before the next tap. The tile title can match several
        // nodes, so the first match is clicked.
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.FirstLaunchScreen.route }
        rule.onNodeWithText(string(R.string.GetStarted)).performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(string(R.string.ContinueFree))).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(string(R.string.ContinueFree)).performClick()
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.Dashboard.route }
        rule.onAllNodes(hasText(string(titleId))).onFirst().performClick()
        rule.waitUntil(5_000) { rule.activity.getCurrentScreen() == route }
    }
}
