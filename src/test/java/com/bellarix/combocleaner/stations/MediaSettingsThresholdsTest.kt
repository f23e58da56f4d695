/*
 * Checks that the old-photo age set through the settings station decides which analysed photos
 * count as old. Test images are inserted and the media worker runs once. The age is then set
 * twice, and each time the old-photo category is refreshed and read back as a set of file names.
 * Only the threshold changes between the two reads.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.workers.waitFor
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.TestWorkerBuilder
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.stations.media.OldImageStation
import com.bellarix.combocleaner.workers.MediaTestImages
import com.bellarix.combocleaner.workers.MediaWorker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors
import kotlin.time.Duration.Companion.days

@RunWith(RobolectricTestRunner::class)
class MediaSettingsThresholdsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()


    /**
     * Runs an update, waits up to 5 s for FINISHED, and reduces each item's path to the text after
     * its last slash. A set makes the check independent of order and duplicates.
     */
    private fun oldPhotos(): Set<String> {
        OldImageStation.update()
        waitFor(5_000) { OldImageStation.currentStatus() == StationStatus.FINISHED }
        return OldImageStation.baseImageUiState.value.items.map { it.path.substringAfterLast('/') }.toSet()
    }

    @Test
    fun theOldPhotoAgeSetInSettingsDecidesWhichPhotosAreOld() {
        MediaTestImages.restartedApp(context)
        MediaTestImages.insert(context, context.getExternalFilesDir(null)!!)
        // The worker runs synchronously here, so every image is analysed before the age is set.
        TestWorkerBuilder.from(context, MediaWorker::class.java, Executors.newSingleThreadExecutor()).build().doWork()

        // the old photo was taken three years ago
        SettingsStation.changeOldPhotosAge(365.days)
        // About 1095 days of age is more than 365, so old.png is listed.
        assertEquals(setOf("old.png"), oldPhotos())
        // 4 × 365 = 1460 days is more than the photo's age, so nothing is old and the set is
        // empty.
        SettingsStation.changeOldPhotosAge((4 * 365).days)
        assertEquals(emptySet<String>(), oldPhotos())
    }
}
