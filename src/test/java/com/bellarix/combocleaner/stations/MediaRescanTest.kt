/*
 * Checks that media results already on screen take in photos the media worker analyses after the
 * scan. Test images are inserted, analysed and scanned until the brightness category lists one
 * dark photo. A second, darker image is then written and analysed. The station is told to fetch
 * again without starting over, and the brightness count must grow to two while the station stays
 * on its results.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.workers.waitFor
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.TestWorkerBuilder
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.stations.media.BrightImageStation
import com.bellarix.combocleaner.workers.MediaTestImages
import com.bellarix.combocleaner.workers.MediaWorker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Mat
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class MediaRescanTest {
    /**
     * Robolectric's application context is used both for the image directory and for building the
     * worker.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()


    /**
     * doWork is called directly on the built worker, so the analysis is over when analyse returns.
     * Its Result is not checked.
     */
    private fun analyse() =
        TestWorkerBuilder.from(context, MediaWorker::class.java, Executors.newSingleThreadExecutor()).build().doWork()

    @Test
    fun theShownResultsPickUpPhotosTheWorkerAnalysesLater() {
        // Resets the app state before images are added, so the counts below start from this test's
        // images alone.
        MediaTestImages.restartedApp(context)
        val dir = context.getExternalFilesDir(null)!!
        MediaTestImages.insert(context, dir)
        analyse()
        // startOver comes before scan so the scan begins from a cleared station instead of reusing
        // earlier results.
        MediaStation.startOver()
        MediaStation.scan()
        // Both conditions are needed, because the status can reach RESULTS before the brightness
        // category holds its one dark photo.
        waitFor(20_000) { MediaStation.currentStatus() == StationStatus.RESULTS && BrightImageStation.baseImageUiState.value.count == 1 }

        // a new dark photo arrives and is analysed; the results screen shows again
        val darker = Mat()
        // convertTo computes pixel × 0.05 + 0.0, so a texture pixel of 200 becomes 10. The -1
        // keeps the source depth.
        MediaTestImages.texture(5.0).convertTo(darker, -1, 0.05, 0.0)
        // The last argument is MediaTestImages.now turned from milliseconds into seconds, plus 60,
        // which is one minute after now.
        MediaTestImages.write(dir, "dark2.png", darker, MediaTestImages.now, context, MediaTestImages.now / 1000 + 60)
        analyse()
        // Called with false right before the fetch, so the refresh runs with updates not stopped.
        MediaStation.setStopUpdate(false)
        // Only the categories are fetched again; there is no startOver or scan here.
        MediaStation.fetchMediaStations()
        // The count goes from 1 to 2 only if the refresh takes in the newly analysed photo.
        waitFor(20_000) { BrightImageStation.baseImageUiState.value.count == 2 }
        // The status stays RESULTS, which shows the refresh updated the results in place instead
        // of starting a new scan.
        assertEquals(StationStatus.RESULTS, MediaStation.currentStatus())
    }
}
