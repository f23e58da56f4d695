/*
 * Compose tests of the media cleaner hub, run on the photos that MediaScreenTestBase has analysed.
 * The first test starts with storage access denied and begins at the dashboard tile. StartScan
 * shows the permission screen, and the grant and Return lead to the hub with the photo count,
 * total size and four category tiles. A premium category sends a free user to Buy, and Start over
 * returns the station to idle. The second test empties the Media table so the hub opens while an
 * analysis is running. The third checks that returning from the settings page right after a grant
 * leaves one MediaWorker entry scheduled.
 */
package com.bellarix.combocleaner.screens.media

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.FakeDevice
import com.bellarix.combocleaner.FakeSettingsApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.database.DbHandler
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.stations.MediaStation
import com.bellarix.combocleaner.workers.MediaWorker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Dashboard tile, landing, storage permission, scan, results hub, Buy for premium-only categories, Start over. */
@RunWith(RobolectricTestRunner::class)
class MediaCleanerScreenTest : MediaScreenTestBase() {
    @Test
    fun tileLandingAsksForStorageScansAndTheHubSendsFreeUsersToBuyUntilStartOver() {
        // Storage is errored first, so StartScan has to show the permission screen.
        storage(AppOpsManager.MODE_ERRORED)
        rule.activity.navigate(Screen.Dashboard.route)
        waitForText(string(R.string.MediaStationTitle))
        rule.onAllNodes(hasText(string(R.string.MediaStationTitle))).onFirst().performClick()
        waitForRoute(Screen.MediaCleanerScreen.route)
        rule.onNodeWithText(string(R.string.StartScan)).performClick()
        waitForText(string(R.string.PermissionScreenDescription))
        storage(AppOpsManager.MODE_ALLOWED)
        // Return is found by its click label rather than its text, and onLast takes the last
        // matching node.
        rule.onAllNodes(clickLabel("Return")).onLast().performClick()

        // the hub: the media's share of storage and the four categories
        waitForText(string(R.string.UsedByMedia))
        // the gallery's five photos, each counted once
        waitForText(string(R.string.FilesCount, 5))
        // The size shown must equal the sum of every file's length in the test directory,
        // formatted by toBytesString.
        waitForText(dir.listFiles()!!.sumOf { it.length() }.toBytesString())
        for (title in listOf(R.string.SimilarStationTitle, R.string.BadQualityStationTitle, R.string.BrightnessIssues, R.string.OldImagageTitle))
            tile(title).assertExists()
        // a premium-only category sends a free user to Buy
        tile(R.string.BrightnessIssues).performClick()
        waitForRoute(Screen.BuyScreen.route)
        // Back from Buy leads to the hub, and Start over then brings back the StartScan landing.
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
        // Counts the nodes whose description contains the no-files text, one for each empty
        // category.
        val empty = { rule.onAllNodes(hasContentDescription(string(R.string.NoFilesFound), substring = true)).fetchSemanticsNodes().size }
        // Four empty categories with fetchingResults set show that the hub opened before the
        // analysis. analyse then fills every category, so the count falls to 0.
        rule.waitUntil(5_000) { empty() == 4 && MediaStation.mediaUiState.value.fetchingResults }
        analyse()
        rule.waitUntil(10_000) { empty() == 0 }
    }

    @Test
    fun openSettingsGrantAndAnImmediateReturnScheduleThePhotoAnalysis() {
        storage(AppOpsManager.MODE_ERRORED)
        // Registers a resolver for the all-files-access settings intent for this package, so the
        // OpenSettings tap has an activity to start.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.fromParts("package", context.packageName, null)), ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = FakeSettingsApp.PKG; name = "AllFiles" } })
        rule.activity.navigate(Screen.MediaCleanerScreen.route)
        waitForText(string(R.string.StartScan))
        rule.onNodeWithText(string(R.string.StartScan)).performClick()
        waitForText(string(R.string.OpenSettings))
        FakeDevice.clickShown(rule, string(R.string.OpenSettings))
        storage(AppOpsManager.MODE_ALLOWED)
        // back from the settings page before the permission state is refreshed
        shadowOf(rule.activity).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null) }
        // The unique work is named after the worker class's string. Exactly one entry means the
        // return scheduled the analysis once.
        assertEquals(1, DemoApp.workManager.getWorkInfosForUniqueWork(MediaWorker::class.java.toString()).get().size)
    }
}
