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

/** The Similar groups and the preview: swipe, select, delete. */
@RunWith(RobolectricTestRunner::class)
class MediaSimilarPreviewScreenTest : MediaScreenTestBase() {
    @Test
    fun similarGroupPreviewSwipesSelectsAndDeletesThePhoto() {
        openResults()
        tile(R.string.SimilarStationTitle).performClick()
        rule.waitUntil(10_000) { MediaStation.activeMediaStation == MediaStationType.SIMILAR }
        // the newest photo's thumbnail (its tap label is still empty on the screen's first show)
        rule.onAllNodes(clickLabel("")).onFirst().performClick()
        waitForText("1/2")
        rule.onAllNodes(hasContentDescription("dup1.png")).onFirst().performTouchInput { swipeLeft() }
        waitForText("2/2")
        rule.onAllNodes(clickLabel(string(R.string.Select))).onLast().performClick()
        rule.waitUntil(10_000) { SimilarImageStation.resultsUiState.value.selectedCount == 1 }
        rule.onAllNodes(clickLabel("Return")).onLast().performClick()
        deleteSelectedAndWaitForExit(R.string.DeleteSelectedPhoto)
        assertFalse(File(dir, "dup2.png").exists())
    }
}
