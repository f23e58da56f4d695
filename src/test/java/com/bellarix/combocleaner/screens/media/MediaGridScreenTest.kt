package com.bellarix.combocleaner.screens.media

import android.app.AppOpsManager
import android.content.DialogInterface
import android.os.Process
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.TestWorkerBuilder
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.PaidBilling
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.database.DbHandler
import com.bellarix.combocleaner.enums.MediaStationType
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.stations.MediaStation
import com.bellarix.combocleaner.stations.media.SimilarImageStation
import com.bellarix.combocleaner.utils.DeviceInfo
import com.bellarix.combocleaner.workers.MediaTestImages
import com.bellarix.combocleaner.workers.MediaWorker
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.util.concurrent.Executors

/** A premium category's grid: Deselect all (Select all is the same toggle), select, delete, exit. */
@RunWith(RobolectricTestRunner::class)
class MediaGridScreenTest : MediaScreenTestBase() {
    @Test
    fun premiumGridDeselectsAllSelectsAPhotoAndDeletesIt() {
        openResults()
        PaidBilling.paid()
        try {
            rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription(string(R.string.Premium), substring = true)).fetchSemanticsNodes().isEmpty() }
            tile(R.string.BrightnessIssues).performClick()
            // the photos come selected; Deselect all, then the photo's own selection bar
            rule.onNodeWithText(string(R.string.DeselectAll)).performClick()
            waitForText(string(R.string.SelectAll))
            rule.onNode(clickLabel(string(R.string.Select))).performClick()
            waitForText(string(R.string.DeselectAll))
            val bytes = File(dir, "dark.png").length()
            deleteSelectedAndWaitForExit(R.string.DeleteSelectedPhoto)
            waitForText(bytes.toBytesString())
            assertFalse(File(dir, "dark.png").exists())
            rule.onNodeWithText(string(R.string.BackToDashBoard)).performClick()
            rule.waitUntil(10_000) { MediaStation.currentStatus() == StationStatus.IDLE }
        } finally {
            PaidBilling.unpaid()
        }
    }
}
