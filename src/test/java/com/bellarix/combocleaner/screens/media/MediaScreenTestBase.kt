/*
 * A base for the media cleaner's Compose tests. It holds the shared rules, finders and waits, and
 * before each test it prepares known photos analysed into the Media table. QueuedWork at order 0
 * wraps the compose rule and keeps the analysis the app schedules on start queued, so each test
 * runs analyse itself. The @Before step waits for the activity to finish stopping and writes the
 * photos. It then waits for the analysis preconditions, clears and refills the Media table, runs
 * the worker, and resets the station before checking for the landing route.
 */
package com.bellarix.combocleaner.screens.media

import android.app.AppOpsManager
import android.content.DialogInterface
import android.os.Looper
import android.os.Process
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.TestWorkerBuilder
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.QueuedWork
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.database.DbHandler
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.stations.MediaStation
import com.bellarix.combocleaner.utils.DeviceInfo
import com.bellarix.combocleaner.workers.MediaTestImages
import com.bellarix.combocleaner.workers.MediaWorker
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.util.concurrent.Executors

/** The media cleaner driven from the dashboard tile as a user does, on photos the test writes. */
@Config(qualifiers = "w320dp-h1000dp")
abstract class MediaScreenTestBase {
    protected val context: DemoApp = ApplicationProvider.getApplicationContext()

    /** The photo analysis that the app schedules at start stays queued: each test runs the analysis itself. */
    @get:Rule(order = 0)
    val queuedWork = QueuedWork()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The app's external files directory; the photos written here are what the hub counts and
     * sizes.
     */
    protected val dir get() = context.getExternalFilesDir(null)!!
    protected fun string(id: Int, vararg args: Any) = context.getString(id, *args)
    protected fun count(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size
    /**
     * Waits up to 30 s for at least one node with exactly this text.
     */
    protected fun waitForText(text: String) = rule.waitUntil(30_000) { count(text) > 0 }
    protected fun waitForRoute(route: String) = rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == route }
    /** A category tile (its tap is a touch: the tile's semantics hold only its description). */
    protected fun tile(titleId: Int) = rule.onNode(hasContentDescription(string(titleId), substring = true))
    /**
     * Matches nodes whose OnClick action carries this label. A node with no click action gives
     * null and never matches.
     */
    protected fun clickLabel(label: String) = SemanticsMatcher("click label $label") {
        it.config.getOrElseNullable(SemanticsActions.OnClick) { null }?.label == label
    }
    /**
     * Sets the manage-external-storage op for this app's uid, which is how each test grants or
     * denies storage access.
     */
    protected fun storage(mode: Int) = shadowOf(context.getSystemService(AppOpsManager::class.java))
        .setMode("android:manage_external_storage", Process.myUid(), context.packageName, mode)

    /** The test's photos, indexed by the media worker; the cleaner starts from its landing. */
    @Before
    fun analysedPhotos() {
        // Waits until any previous activity has finished stopping before new photos are written.
        rule.waitUntil(60_000) { !DemoApp.ActivityIsStopping }
        MediaTestImages.device(context)
        MediaTestImages.mediaStore()
        // Waits until OpenCV is loaded, free memory is above 200,000,000 and the battery level is
        // above 15 before the analysis runs.
        rule.waitUntil(30_000) { DemoApp.openCvLoaded && DeviceInfo.freeMem > 200_000_000 && DeviceInfo.batteryLevel > 15 }
        // Clears the Media table, so rows from an earlier test cannot add to the counts.
        DbHandler.instance(context)!!.writableDatabase.delete("Media", null, null)
        MediaTestImages.insert(context, dir)
        analyse()
        // startOver comes after the analysis, so the station returns to its landing state with the
        // photos already indexed.
        MediaStation.startOver()
        waitForRoute(Screen.FirstLaunchScreen.route)
    }

    /** A run of the background photo analysis. */
    protected fun analyse() = TestWorkerBuilder.from(context, MediaWorker::class.java, Executors.newSingleThreadExecutor()).build().doWork()

    /**
     * Grants storage and starts the scan directly, then waits for RESULTS before navigating, so
     * the hub opens on finished results.
     */
    protected fun openResults() {
        storage(AppOpsManager.MODE_ALLOWED)
        MediaStation.scan()
        rule.waitUntil(30_000) { MediaStation.currentStatus() == StationStatus.RESULTS }
        rule.activity.navigate(Screen.MediaCleanerScreen.route)
        waitForText(string(R.string.UsedByMedia))
    }

    protected fun deleteSelectedAndWaitForExit(button: Int) {
        rule.onNodeWithText(string(button)).performClick()
        rule.waitForIdle()
        // Each poll idles the main looper, so the confirmation dialog posted by the tap gets
        // shown.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The positive button confirms the deletion, and the exit screen then shows a count of 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitForText(string(R.string.MediaExitTitle, 1))
    }
}
