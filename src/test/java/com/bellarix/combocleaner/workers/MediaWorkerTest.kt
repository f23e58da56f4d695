/*
 * Runs the whole media path. It sets up a test WorkManager and the restarted app with its test
 * media store, then grants the storage permission so that PeriodicWorkStation schedules the unique
 * media work, and has the test driver force that periodic run. Afterwards it reads the Media table
 * back, keyed by file name, and checks the group ids and the blur and brightness values the worker
 * stored.
 */
package com.bellarix.combocleaner.workers

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.bellarix.combocleaner.database.DbHandler
import com.bellarix.combocleaner.stations.PermissionsStation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaWorkerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()


    @Test
    fun openCvLoadsAndTheScheduledWorkerAnalysesAndGroupsTheGallery() {
        // Must come before the app's start so that WorkManager.getInstance returns this test
        // instance; the synchronous executor runs the work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val store = MediaTestImages.restartedApp(context)
        val dir = context.getExternalFilesDir(null)!!
        // a photo that gives no feature (heic is not decoded) comes first and leaves the others' grouping as it is
        val heic = File(dir, "first.heic").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        // No DATE_TAKEN is set for this entry, unlike the entries written by
        // MediaTestImages.write.
        context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DATA, heic.path)
            put(MediaStore.Images.Media.DATE_ADDED, MediaTestImages.now / 1000 - 60)
            put(MediaStore.Images.Media.SIZE, heic.length())
        })
        MediaTestImages.insert(context, dir)

        // storage granted: the periodic media work is scheduled
        shadowOf(context as android.app.Application).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        PermissionsStation.updateGrantedPermissions()
        PeriodicWorkStation.init()
        assertEquals(true, PermissionsStation.uiState.value.storage_granted)
        val wm = WorkManager.getInstance(context)
        // The unique work is named by the class's toString(), and single() fails unless there is
        // exactly one entry.
        val work = wm.getWorkInfosForUniqueWork(MediaWorker::class.java.toString()).get().single()
        WorkManagerTestInitHelper.getTestDriver(context)!!.setPeriodDelayMet(work.id)
        waitFor(20_000) { MediaWorker.started && !MediaWorker.mediaWorkerUiState.value.running }

        val db = DbHandler.instance(context)!!
        // Maps each file name to (blur, brightness, group id); the sequence ends when moveToNext
        // returns false.
        val rows = db.readableDatabase.rawQuery("SELECT path, blur, brightness, sim_media_group_id FROM Media", null).use { c ->
            generateSequence { if (c.moveToNext()) c else null }
                .associate { it.getString(0).substringAfterLast('/') to Triple(it.getDouble(1), it.getDouble(2), it.getLong(3)) }
        }
        assertEquals(setOf("first.heic", "dup1.png", "dup2.png", "dark.png", "blurred.png", "old.png"), rows.keys)
        assertEquals(-3L, rows["first.heic"]!!.third)
        // the near-duplicates share one group; the others have no similar photo
        assertTrue(rows["dup1.png"]!!.third > 0)
        assertEquals(rows["dup1.png"]!!.third, rows["dup2.png"]!!.third)
        assertTrue(rows.toString(), rows.filterKeys { !it.startsWith("dup") }.values.all { it.third <= 0 })
        // dark.png is a texture scaled by 0.08, so its pixels are at most about 0.08 × 255 ≈ 20.
        assertTrue(rows["dark.png"]!!.second < 40)
        assertTrue(rows["blurred.png"]!!.first < 100 && rows["old.png"]!!.first > 100)
        // Six provider rows: the heic entry and the five photos are all still present after the
        // run.
        assertEquals(6L, store.count())
    }
}
