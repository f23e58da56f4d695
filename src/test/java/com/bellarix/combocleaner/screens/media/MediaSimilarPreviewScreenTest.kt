/*
 * Drives the media results through the Similar station from start to finish. It opens the results,
 * picks the Similar tile, opens the first unlabelled thumbnail in the preview, swipes from the
 * first photo to the second, selects it, returns and deletes the selection. The setup and fixtures
 * (openResults, dir, rule) are inherited from MediaScreenTestBase. The final check ties the swipe
 * to the deletion: dup2.png is the file removed, so the selection followed the swipe and not the
 * thumbnail that was opened.
 */
package com.bellarix.combocleaner.screens.media

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.MediaStationType
import com.bellarix.combocleaner.stations.MediaStation
import com.bellarix.combocleaner.stations.media.SimilarImageStation
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The Similar groups and the preview: swipe, select, delete. */
@RunWith(RobolectricTestRunner::class)
class MediaSimilarPreviewScreenTest : MediaScreenTestBase() {
    @Test
    fun similarGroupPreviewSwipesSelectsAndDeletesThePhoto() {
        openResults()
        tile(R.string.SimilarStationTitle).performClick()
        // The tile click switches the active media station asynchronously, so this wait keeps the
        // next node lookups from hitting the previous station's list.
        rule.waitUntil(10_000) { MediaStation.activeMediaStation == MediaStationType.SIMILAR }
        // the newest photo's thumbnail (its tap label is still empty on the screen's first show)
        rule.onAllNodes(clickLabel("")).onFirst().performClick()
        // The counter 1/2 confirms the preview opened on a group of two photos, with the first one
        // showing.
        waitForText("1/2")
        rule.onAllNodes(hasContentDescription("dup1.png")).onFirst().performTouchInput { swipeLeft() }
        // After the left swipe the counter reads 2/2, so Select now applies to the second photo.
        waitForText("2/2")
        rule.onAllNodes(clickLabel(string(R.string.Select))).onLast().performClick()
        // The wait reads the station's own state rather than the screen, so deletion starts only
        // after the selection has reached the station.
        rule.waitUntil(10_000) { SimilarImageStation.resultsUiState.value.selectedCount == 1 }
        rule.onAllNodes(clickLabel("Return")).onLast().performClick()
        deleteSelectedAndWaitForExit(R.string.DeleteSelectedPhoto)
        // dup2.png is gone from the media folder, which proves the deleted photo was the one shown
        // after the swipe.
        assertFalse(File(dir, "dup2.png").exists())
    }
}
