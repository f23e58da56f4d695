/*
 * Runs the junk cleaner station against files written into Robolectric's external storage. It
 * covers a scan that finds every kind of junk, a scan with nothing to clean, a clean of the
 * selected items, the rate-prompt counter after cleaning, denied usage access, and
 * BackgroundWorker scanning with the screen off. @Before grants the usage-stats and all-files app
 * ops and installs one game package, whose external cache and 4096 reported cache bytes become
 * junk. It also sets up a primary volume on the external root and resets the station. The scan
 * runs off the test thread, so the helpers poll with short sleeps up to a deadline and then
 * assert.
 */
package com.bellarix.combocleaner.stations

import android.app.AppOpsManager
import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder
import com.bellarix.combocleaner.broadcastreceiver.ScreenReceiver
import com.bellarix.combocleaner.workers.BackgroundWorker
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.enums.CleanerResultType
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.utils.SharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Junk cleaner jobs on files the tests create in the app's (Robolectric) external storage.
 */
@RunWith(RobolectricTestRunner::class)
class CleanerJobsTest {
    private val context: DemoApp = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use reads the directory Robolectric provides for the running test.
     */
    private val root: File get() = Environment.getExternalStorageDirectory()
    private val junkApp = "com.example.junk"

    @Before
    fun grantAndInstall() {
        val appOps = shadowOf(context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
        // Usage stats are granted here; the denied-access test below shows that without them the
        // hidden cache is never read.
        appOps.setMode("android:get_usage_stats", Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        appOps.setMode("android:manage_external_storage", Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = junkApp
            applicationInfo = ApplicationInfo().apply { packageName = junkApp; name = "Junk"; category = ApplicationInfo.CATEGORY_GAME }
        })
        ShadowEnvironment.addExternalDir("sdcard") // the "all files" check looks at the first external dir
        val storage = shadowOf(context.getSystemService(StorageManager::class.java))
        storage.resetStorageVolumeList()
        // The volume's uuid is also the key under which the cache stats are registered below,
        // tying those stats to this volume.
        val volume = StorageVolumeBuilder("primary", root, "Internal", Process.myUserHandle(), "mounted").setIsPrimary(true).build()
        storage.addStorageVolume(volume)
        // StorageStats has no public constructor, so it is built and its cacheBytes set by
        // reflection: 4096 bytes, the HIDDEN_CACHE total checked later.
        val stats = ReflectionHelpers.callConstructor(StorageStats::class.java).also { ReflectionHelpers.setField(it, "cacheBytes", 4096L) }
        shadowOf(context.getSystemService(StorageStatsManager::class.java))
            .addStorageStats(UUID.fromString(volume.uuid), junkApp, Process.myUserHandle(), stats)
        // The station is process-wide, so resetting it keeps results from an earlier test out of
        // this one.
        CleanerStation.startOver()
    }

    /**
     * Writes the requested number of copies of the fill byte, creating parent folders first; two
     * files with the same size and fill have identical content.
     */
    private fun file(path: String, bytes: Int, fill: Int = 1, dir: File = root) =
        File(dir, path).apply { parentFile?.mkdirs(); writeBytes(ByteArray(bytes) { fill.toByte() }) }

    private val downloadsDir get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    /**
     * Polls every 20 ms for up to 20 seconds until the scan's completion callback runs, and fails
     * the test if it never does.
     */
    private fun scanAndWait() {
        var done = false
        CleanerStation.scan { done = true }
        val end = System.currentTimeMillis() + 20_000
        while (!done && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue("scan finished", done)
    }

    /**
     * Accepts any of the given statuses, because a clean may settle on RESULTS or FINISHED.
     */
    private fun waitForStatus(vararg status: StationStatus) {
        val end = System.currentTimeMillis() + 20_000
        while (CleanerStation.currentStatus() !in status && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue("status ${CleanerStation.currentStatus()}", CleanerStation.currentStatus() in status)
    }

    /**
     * Returns null when no row of that type exists; the callers' !! turns that into a test
     * failure.
     */
    private fun part(type: CleanerResultType) = CleanerStation.cleanerUiState.value.flatResultList
        .firstOrNull { it.uiState.value.type == type } // the part comes before its children

    @Test
    fun scanFindsEveryKindOfJunkInTwoGroups() {
        file("DCIM/.thumbnails/t1.jpg", 3000)
        // Empty and its child Inner each count as an empty folder, giving the 2 items checked
        // below.
        File(root, "Empty/Inner").mkdirs()
        file("setup.bin", 2000, 7, downloadsDir)
        file("app.tmp", 1500, 5, context.createPackageContext(junkApp, 0).externalCacheDirs.first())
        // Song.bin and song-copy.bin both hold 5000 bytes of value 3, so they form one duplicate
        // group with two copies.
        file("Music/song.bin", 5000, 3)
        file("Documents/song-copy.bin", 5000, 3)

        scanAndWait()

        assertEquals(StationStatus.RESULTS, CleanerStation.currentStatus())
        assertEquals(2, CleanerStation.currentResultList().size)
        // 1500 bytes come from app.tmp in the game's external cache, 4096 from the registered
        // stats and 3000 from the thumbnail.
        assertEquals(1500L, part(CleanerResultType.VISIBLE_CACHE)!!.uiState.value.bytes)
        assertEquals(4096L, part(CleanerResultType.HIDDEN_CACHE)!!.uiState.value.bytes)
        assertEquals(3000L, part(CleanerResultType.THUMBNAIL)!!.uiState.value.bytes)
        assertEquals(2, part(CleanerResultType.EMPTY_FOLDER)!!.uiState.value.items.size)
        assertEquals(1, part(CleanerResultType.DOWNLOADS)!!.uiState.value.items.size)
        val copies = part(CleanerResultType.DUPLICATE_FILE_SECTION)!!.uiState.value.items.single().uiState.value.items
        assertEquals(2, copies.size)
        // Progress is exactly 1.0 once the scan has ended.
        assertEquals(1.0, CleanerStation.currentProgress(), 0.0)
    }

    @Test
    fun scanWithNothingToCleanIsAnEmptyResult() {
        // Only one file in Music, with no copy, and the game package deleted: the scan finds
        // nothing and ends in EMPTY_RESULT.
        file("Music/only.bin", 5000)
        context.packageManager.let { shadowOf(it).deletePackage(junkApp) }
        scanAndWait()
        assertEquals(StationStatus.EMPTY_RESULT, CleanerStation.currentStatus())
    }

    @Test
    fun cleanDeletesTheSelectedFilesAndCountsThem() {
        val thumb = file("DCIM/.thumbnails/t1.jpg", 3000)
        val empty = File(root, "Empty/Inner").apply { mkdirs() }
        val download = file("setup.bin", 2000, 7, downloadsDir)
        val cache = file("app.tmp", 1500, 5, context.createPackageContext(junkApp, 0).externalCacheDirs.first())
        scanAndWait()
        // Downloads are "for your consideration": not selected until the user picks them.
        val downloadItem = part(CleanerResultType.DOWNLOADS)!!.uiState.value.items.single()
        assertFalse(downloadItem.uiState.value.selected)
        // A free user with the locked hidden cache selected must buy first.
        part(CleanerResultType.HIDDEN_CACHE)!!.uiState.value.items.single().selected = true
        CleanerStation.selectionChanged()
        // The unpaid flag follows the selection only after selectionChanged has been called.
        assertTrue(CleanerStation.isUnpaidActionSelected)
        part(CleanerResultType.HIDDEN_CACHE)!!.uiState.value.items.single().selected = false
        CleanerStation.selectionChanged()
        assertFalse(CleanerStation.isUnpaidActionSelected)

        // With the hidden cache deselected and the download never selected, clear removes the
        // thumbnail, the app cache and the empty folders.
        CleanerStation.clear()
        waitForStatus(StationStatus.RESULTS, StationStatus.FINISHED)

        assertFalse(thumb.exists() || cache.exists())
        assertFalse(empty.exists() || empty.parentFile!!.exists())
        assertTrue(download.exists())
        // app cache folder + thumbnails folder + two empty folders
        assertEquals(4, CleanerStation.baseUiState.value.cleanedCount)
        // 4500 = 3000 thumbnail + 1500 app cache; the empty folders add no bytes.
        assertEquals(4500L, CleanerStation.currentCleanedSize())
        // After cleaning, the station stays on RESULTS until startOver returns it to IDLE.
        assertEquals(StationStatus.RESULTS, CleanerStation.currentStatus())
        CleanerStation.startOver()
        assertEquals(StationStatus.IDLE, CleanerStation.currentStatus())
    }

    @Test
    fun afterCleaningTheRatePromptWaitsForItsThreshold() {
        file("DCIM/.thumbnails/t1.jpg", 3000)
        // The ad counter starts at 0 and the rate counter at its setting, so the 3000 cleaned
        // bytes take the rate counter past its threshold.
        SharedPreferences.showAdAfterCleanerCleaned = 0
        SharedPreferences.rateAppAfterCleanerCleaned = SharedPreferences.rateAppAfterCleanerCleanedSetting
        scanAndWait()
        CleanerStation.clear()
        waitForStatus(StationStatus.RESULTS, StationStatus.FINISHED)
        // Over the threshold: the prompt runs just after the status, and the counter restarts.
        val end = System.currentTimeMillis() + 5_000
        while (SharedPreferences.rateAppAfterCleanerCleaned != 0L && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(0L, SharedPreferences.rateAppAfterCleanerCleaned)
        // The ad counter adds up the cleaned bytes: 0 + 3000.
        assertEquals(3000L, SharedPreferences.showAdAfterCleanerCleaned)
    }

    @Test
    fun deniedUsageAccessEndsTheScanInsteadOfWaiting() {
        // With usage stats ignored, the scan opens the permissions dialog and then waits on it.
        shadowOf(context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
            .setMode("android:get_usage_stats", Process.myUid(), context.packageName, AppOpsManager.MODE_IGNORED)
        var done = false
        CleanerStation.scan { done = true }
        // One ten-second deadline covers both the wait for the dialog and the wait for the scan to
        // finish.
        val end = System.currentTimeMillis() + 10_000
        while (!PermissionsStation.uiState.value.showDialog && System.currentTimeMillis() < end) Thread.sleep(20)
        // callBack answers the dialog while the permission is still denied, and the scan then
        // finishes with no hidden cache.
        PermissionsStation.callBack()
        while (!done && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(done)
        assertNull(CleanerStation.hiddenCache)
    }

    @Test
    fun backgroundWorkerScansWithTheScreenOff() {
        file("DCIM/.thumbnails/t1.jpg", 3000)
        SharedPreferences.lastSettingsDate = System.currentTimeMillis() // settings are fresh: no fetch
        SharedPreferences.lastCleanerScanDate = 0
        // Both last-scan dates are set to 0, the oldest possible value, before the worker runs.
        CleanerStation.updateLastScanDate(0)
        ScreenReceiver.screenOn = false

        // The worker is built with a single-thread executor and doWork is called directly on the
        // test thread.
        val worker = TestWorkerBuilder<BackgroundWorker>(context, Executors.newSingleThreadExecutor()).build()
        assertTrue(worker.doWork() is ListenableWorker.Result.Success)

        // The scan's results are awaited separately after doWork returns Success.
        waitForStatus(StationStatus.RESULTS)
        assertEquals(3000L, part(CleanerResultType.THUMBNAIL)!!.uiState.value.bytes)
        // The worker's run records a scan date greater than 0.
        assertTrue(SharedPreferences.lastCleanerScanDate > 0)
    }
}
