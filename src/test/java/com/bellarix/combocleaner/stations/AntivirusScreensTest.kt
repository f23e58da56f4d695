/*
 * Runs the antivirus screens in a Robolectric MainActivity. A scan started from the tile is
 * refused at the licence check and ends on an empty result showing the no-internet text. The test
 * then feeds progress and results straight into the station's private scanCallback to exercise the
 * screens behind that gate. AntivirusStation's status, UI state and selection are a process-level
 * object shared by the screen and the test, so each step waits for that state or for visible text
 * before acting. Removal uses the package uninstall intent for the app threat and deletes the
 * sample file.
 */
package com.bellarix.combocleaner.stations

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.bellarix.combocleaner.FakeDevice
import com.bellarix.combocleaner.FakeDevice.string
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.ServicesStandIn
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.screens.Screen
import com.lantavia.antimalware.falx.BDAVSDK
import com.lantavia.scanner.IResponseScan
import com.lantavia.scanner.ResultInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AntivirusScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls the semantics tree for up to ten seconds; any matching node on screen satisfies it,
     * including the same text shown somewhere else.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun tileScanStopsAtTheLicenceGateThenResultsBehindItAreRemoved() {
        FakeDevice.grantPermissions()
        // The settings server's "sdk" string arrived: the SDK starts, and its licence refuses.
        ServicesStandIn.fetchSettings()
        FakeDevice.openTile(rule, R.string.Antivirus, Screen.AntivirusScreen.route)
        waitForText(string(R.string.AntivirusLandingDescription))
        FakeDevice.clickShown(rule, string(R.string.StartScan))
        // The refused scan ends as EMPTY_RESULT, and the screen shows the NoInternetConnection
        // text for it.
        rule.waitUntil(10_000) { AntivirusStation.currentStatus() == StationStatus.EMPTY_RESULT }
        waitForText(string(R.string.NoInternetConnection))
        FakeDevice.clickShown(rule, string(R.string.BackToDashBoard))
        // Going back to the dashboard resets the station to IDLE, so the later manual STARTED
        // update begins from a known status.
        rule.waitUntil(5_000) { AntivirusStation.currentStatus() == StationStatus.IDLE }

        // Behind the gate: an app and a file the engine stand-in finds, handed to the station's scan callback.
        val eicar = "X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-" + "ANTIVIRUS-TEST-FILE!\$H+H*"
        // The same sample text goes into an apk used as the installed app's source and into a
        // plain file, giving one app threat and one file threat.
        val apk = File(FakeDevice.app.filesDir, "bad.apk").apply { writeText(eicar) }
        val sample = File(FakeDevice.app.filesDir, "sample.bin").apply { writeText(eicar) }
        shadowOf(FakeDevice.app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.bad"
            applicationInfo = ApplicationInfo().apply { packageName = "org.bad"; publicSourceDir = apk.path; sourceDir = apk.path }
        })
        // BDAVSDK is built here only to call scanFile, whose kind and threatName fill the
        // ResultInfo objects handed to the callback.
        val engine = BDAVSDK(FakeDevice.app, null)
        // scanCallback is private, so reflection reads it; renaming that field makes
        // getDeclaredField throw NoSuchFieldException and the test fail.
        val callback = AntivirusStation::class.java.getDeclaredField("scanCallback").apply { isAccessible = true }
            .get(AntivirusStation) as IResponseScan
        rule.waitUntil(5_000) { rule.activity.getCurrentScreen() == Screen.Dashboard.route }
        rule.onAllNodes(hasText(string(R.string.Antivirus))).onFirst().performClick()
        rule.waitUntil(5_000) { rule.activity.getCurrentScreen() == Screen.AntivirusScreen.route }
        // The status is set to STARTED by hand, as a running scan would have it, before progress
        // is fed to the callback.
        AntivirusStation.updateStatus(StationStatus.STARTED)
        // The count form of the progress callback yields scannedItemsCount 3, checked below; the
        // package form names org.bad so the NowScanning line appears.
        callback.ResponseScanInProgress(3, 10)
        callback.ResponseScanInProgress(0, "org.bad", 50)
        waitForText(string(R.string.AppsScanned))
        waitForText(string(R.string.NowScanning))
        assertEquals(3, AntivirusStation.antivirusUiState.value.scannedItemsCount)
        // Only the shape is checked (two digits, a colon, two digits), because the value depends
        // on wall-clock time.
        assertTrue(AntivirusStation.antivirusUiState.value.time.matches(Regex("\\d\\d:\\d\\d")))
        // A clean scan behind the gate: "No threats found".
        val clean = File(FakeDevice.app.filesDir, "clean.bin").apply { writeText("plain") }
        // A single result for a file holding plain text leads the screen to NoThreatsFound.
        callback.ResponseScanFinished(arrayListOf(ResultInfo().apply { sPackage = clean.path; result = engine.scanFile(clean.path).kind }))
        waitForText(string(R.string.NoThreatsFound))
        // The finished callback moved the station out of STARTED, so it is set again before the
        // second batch of results.
        AntivirusStation.updateStatus(StationStatus.STARTED)
        // Each pair maps a scanned file to the sPackage it is reported under: the apk under
        // package org.bad, making an app threat, and the sample under its own path, making a file
        // threat.
        callback.ResponseScanFinished(arrayListOf(apk.path to "org.bad", sample.path to sample.path).mapTo(ArrayList()) { (file, target) ->
            engine.scanFile(file).let { ResultInfo().apply { sPackage = target; result = it.kind; sThreatName = it.threatName } }
        })
        // The expected text is the count, a space and the FoundThreats string; here the count is
        // 2.
        waitForText("2 " + string(R.string.FoundThreats))
        // Both rows carry the same threat name, so the two nodes are clicked by index to select
        // both.
        rule.onAllNodes(hasText("EICAR-Test-File")).apply { get(0).performClick(); get(1).performClick() }
        rule.waitUntil(5_000) { AntivirusStation.currentSelectedCount() == 2 }
        FakeDevice.clickShown(rule, string(R.string.RemoveThreats))

        // The app gets the uninstall prompt, then the file is deleted.
        var prompt: Intent? = null
        // Each poll drains the activities started for a result until one with ACTION_DELETE turns
        // up; generateSequence stops at the first null, so every poll consumes whatever has been
        // started so far.
        rule.waitUntil(5_000) {
            prompt = generateSequence { shadowOf(rule.activity).nextStartedActivityForResult?.intent }
                .firstOrNull { it.action == Intent.ACTION_DELETE }
            prompt != null
        }
        // The uninstall prompt targets the package URI of the app threat.
        assertEquals("package:org.bad", prompt!!.dataString)
        // The package is removed before RESULT_OK is delivered, matching a completed uninstall;
        // the removed count then reaches 2, together with the deleted sample file.
        shadowOf(FakeDevice.app.packageManager).removePackage("org.bad")
        // receiveResult dispatches the activity result through the activity, so it runs on the UI
        // thread.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(prompt, Activity.RESULT_OK, null) }
        waitForText(string(R.string.CountThreatsRemoved, 2))
        assertFalse(sample.exists())
        assertEquals(StationStatus.FINISHED, AntivirusStation.currentStatus())
    }
}
