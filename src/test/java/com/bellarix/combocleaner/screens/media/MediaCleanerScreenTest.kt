package com.bellarix.combocleaner.screens.media

import android.app.AppOpsManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.database.DbHandler
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.stations.MediaStation
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        // the gallery's five photos, each counted once
        waitForText(string(R.string.FilesCount, 5))
        waitForText(dir.listFiles()!!.sumOf { it.length() }.toBytesString())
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

    @Test
    fun hubOpenDuringTheAnalysisShowsEveryCategorysPhotosOnceItEnds() {
        // no photo analysed yet: the hub opens on four empty categories and the analysis runs
        DbHandler.instance(context)!!.writableDatabase.delete("Media", null, null)
        openResults()
        val empty = { rule.onAllNodes(hasContentDescription(string(R.string.NoFilesFound), substring = true)).fetchSemanticsNodes().size }
        rule.waitUntil(5_000) { empty() == 4 && MediaStation.mediaUiState.value.fetchingResults }
        analyse()
        rule.waitUntil(10_000) { empty() == 0 }
    }
}
