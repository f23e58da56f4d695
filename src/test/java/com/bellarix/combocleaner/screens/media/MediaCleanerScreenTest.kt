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

/** Dashboard tile, landing, storage permission, scan, results hub, Buy for premium-only categories, Start over. */
@RunWith(RobolectricTestRunner::class)
class MediaCleanerScreenTest : MediaScreenTestBase() {
    @Test
    fun tileLandingAsksForStorageScansAndTheHubSendsFreeUsersToBuyUntilStartOver() {
        storage(AppOpsManager.MODE_ERRORED)
        rule.activity.navigate(Screen.Dashboard.route)
        waitForText(string(R.string.MediaStationTitle))
        rule.onAllNodes(hasText(string(R.string.MediaStationTitle))).onFirst().performClick()
        waitForRoute(Screen.MediaCleanerScreen.route)
        rule.onNodeWithText(string(R.string.StartScan)).performClick()
        waitForText(string(R.string.PermissionScreenDescription))
        storage(AppOpsManager.MODE_ALLOWED)
        rule.onAllNodes(clickLabel("Return")).onLast().performClick()

        // the hub: the media's share of storage and the four categories
        waitForText(string(R.string.UsedByMedia))
        val media = MediaStation.mediaUiState.value
        waitForText(string(R.string.FilesCount, media.count))
        waitForText(media.bytes.toBytesString())
        for (title in listOf(R.string.SimilarStationTitle, R.string.BadQualityStationTitle, R.string.BrightnessIssues, R.string.OldImagageTitle))
            tile(title).assertExists()
        // a premium-only category sends a free user to Buy
        tile(R.string.BrightnessIssues).performClick()
        waitForRoute(Screen.BuyScreen.route)
        rule.activity.navigateBack()
        waitForRoute(Screen.MediaCleanerScreen.route)
        rule.onNodeWithText(string(R.string.StartOver)).performClick()
        waitForText(string(R.string.StartScan))
        assertEquals(StationStatus.IDLE, MediaStation.currentStatus())
    }
}
