/*
 * A Compose test of a premium category's photo grid. With the results open, billing is switched to
 * paid, and the test waits for the premium marks to vanish before opening the brightness-issues
 * grid. Deselect all and a single Select toggle the selection. Deleting then removes dark.png and
 * shows the freed bytes on the exit screen. The finally block sets billing back to unpaid, so
 * later tests see a free user even when an assertion fails.
 */
package com.bellarix.combocleaner.screens.media

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bellarix.combocleaner.PaidBilling
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.stations.MediaStation
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** A premium category's grid: Deselect all (Select all is the same toggle), select, delete, exit. */
@RunWith(RobolectricTestRunner::class)
class MediaGridScreenTest : MediaScreenTestBase() {
    @Test
    fun premiumGridDeselectsAllSelectsAPhotoAndDeletesIt() {
        openResults()
        PaidBilling.paid()
        try {
            // No node describes itself as premium any more, so the paid state has reached the hub.
            rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription(string(R.string.Premium), substring = true)).fetchSemanticsNodes().isEmpty() }
            tile(R.string.BrightnessIssues).performClick()
            // the photos come selected; Deselect all, then the photo's own selection bar
            rule.onNodeWithText(string(R.string.DeselectAll)).performClick()
            waitForText(string(R.string.SelectAll))
            rule.onNode(clickLabel(string(R.string.Select))).performClick()
            waitForText(string(R.string.DeselectAll))
            // The size is read before the delete, since the file is gone afterwards.
            val bytes = File(dir, "dark.png").length()
            deleteSelectedAndWaitForExit(R.string.DeleteSelectedPhoto)
            waitForText(bytes.toBytesString())
            assertFalse(File(dir, "dark.png").exists())
            rule.onNodeWithText(string(R.string.BackToDashBoard)).performClick()
            // Leaving from the exit screen resets the station to IDLE.
            rule.waitUntil(10_000) { MediaStation.currentStatus() == StationStatus.IDLE }
        } finally {
            PaidBilling.unpaid()
        }
    }
}
