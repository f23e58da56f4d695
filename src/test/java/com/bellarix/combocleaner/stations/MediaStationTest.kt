/*
 * Runs one full media scan over the test images and then deletes a selected photo. The worker
 * analyses the inserted images first. The media station then scans until RESULTS, and each
 * category's items are compared by file name: similar pairs, dark, blurred and old photos. Next
 * the brightness category is made active, its one photo is selected and cleared, and the test
 * checks the file, the MediaStore rows and the category counts.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.workers.waitFor
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.TestWorkerBuilder
import com.bellarix.combocleaner.enums.MediaStationType
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.stations.media.BadQualityImageStation
import com.bellarix.combocleaner.stations.media.BrightImageStation
import com.bellarix.combocleaner.stations.media.OldImageStation
import com.bellarix.combocleaner.stations.media.SimilarImageStation
import com.bellarix.combocleaner.workers.MediaTestImages
import com.bellarix.combocleaner.workers.MediaWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class MediaStationTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()


    /**
     * Reduces media paths to bare file names as a set, so the comparisons ignore directories and
     * order.
     */
    private fun names(items: List<com.bellarix.combocleaner.entities.MediaFile>) =
        items.map { it.path.substringAfterLast('/') }.toSet()

    @Test
    fun scanListsEachCategoryAndDeletingSelectedPhotosRemovesFileAndMediaStoreRow() {
        // The store returned by restartedApp is kept so the MediaStore row count can be checked
        // after the delete.
        val store = MediaTestImages.restartedApp(context)
        val dir = context.getExternalFilesDir(null)!!
        MediaTestImages.insert(context, dir)
        TestWorkerBuilder.from(context, MediaWorker::class.java, Executors.newSingleThreadExecutor()).build().doWork()

        MediaStation.startOver()
        MediaStation.scan()
        waitFor(20_000) { MediaStation.currentStatus() == StationStatus.RESULTS }
        // The status can reach RESULTS before the categories fill in, so their counts are awaited
        // separately.
        waitFor(5_000) { BrightImageStation.baseImageUiState.value.count > 0 && SimilarImageStation.baseImageUiState.value.count > 0 }
        // Similar photos come as a list of groups. Exactly one group holding dup1 and dup2 is
        // expected.
        assertEquals(listOf(setOf("dup1.png", "dup2.png")),
            SimilarImageStation.baseImageUiState.value.items.map { names(it.similarImages) })
        assertEquals(setOf("dark.png"), names(BrightImageStation.baseImageUiState.value.items))
        // Only containment is checked, so the bad-quality list may hold other photos as well.
        assertTrue(names(BadQualityImageStation.baseImageUiState.value.items).contains("blurred.png"))
        assertEquals(setOf("old.png"), names(OldImageStation.baseImageUiState.value.items))

        // the Bright category: select the dark photo and delete it
        MediaStation.setActiveMediaStation(MediaStationType.BRIGHTNESS)
        // single() fails unless the dark photo is the only item.
        val dark = BrightImageStation.baseImageUiState.value.items.single()
        BrightImageStation.selectItem(dark, true)
        MediaStation.clearAfterAlert()
        // The status is checked right after the call, with no wait.
        assertEquals(StationStatus.FINISHED, MediaStation.currentStatus())
        assertEquals(1, BrightImageStation.baseImageUiState.value.removedCount)
        // The file itself is gone from the external files directory, and not just its list entry.
        assertFalse(File(dir, "dark.png").exists())
        // Four MediaStore rows remain after the delete.
        assertEquals(4L, store.count())
        // removedCount is already 1 at this point, but the count falls to 0 later, so it is
        // awaited.
        waitFor(5_000) { BrightImageStation.baseImageUiState.value.count == 0 }
    }
}
