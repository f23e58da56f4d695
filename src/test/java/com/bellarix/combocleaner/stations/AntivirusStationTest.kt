/*
 * Checks AntivirusStation without the UI. It covers a scan refused at the licence check, results
 * handed directly to the private scanCallback, removal of a listed file, and the notifications
 * MainReceiver posts for on-install and on-mount scan broadcasts. The station, Initializer,
 * Scanner and WebSecurity are process-wide, so @Before clears receiver fields left by earlier
 * tests and @After disposes the SDK objects that fetchSettings initialised. waitWhileScanning
 * bridges the asynchronous scan by idling the main looper until the status leaves STARTED.
 */
package com.bellarix.combocleaner.stations

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.bd.android.shared.LicenseActivator
import com.bd.android.shared.cloudcom.BdCloudComm
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.ServicesStandIn
import com.bellarix.combocleaner.broadcastreceiver.MainReceiver
import com.bellarix.combocleaner.entities.AntivirusItem
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.utils.BdHelper
import com.bellarix.combocleaner.utils.Initializer
import com.bellarix.combocleaner.utils.SharedPreferences
import com.lantavia.antimalware.falx.BDAVSDK
import com.lantavia.scanner.IResponseScan
import com.lantavia.scanner.ResultInfo
import com.lantavia.scanner.Scanner
import com.lantavia.websecurity.WebSecurity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AntivirusStationTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Fields are picked by the name suffix Receiver, so a receiver field named any other way would
     * survive from one test to the next.
     */
    @Before fun forgetReceiversOfEarlierTests() {
        // Initializer is process-wide: receivers an earlier test registered belong to its application.
        Initializer::class.java.declaredFields.filter { it.name.endsWith("Receiver") }
            .forEach { it.isAccessible = true; it.set(Initializer.instance, null) }
    }

    /**
     * Each SDK object is disposed only if it was initialised, so tests that never fetch settings
     * skip this step.
     */
    @After fun disposeSdk() {
        if (Scanner.isInitialized()) Scanner.getInstance().dispose()
        if (WebSecurity.isInitialized()) WebSecurity.dispose()
    }

    /**
     * Gives up after ten seconds without failing; the caller's status assertion then reports a
     * scan still in STARTED.
     */
    private fun waitWhileScanning() {
        val deadline = System.currentTimeMillis() + 10_000
        while (AntivirusStation.currentStatus() == StationStatus.STARTED && System.currentTimeMillis() < deadline) {
            // Idling the main looper runs the work posted to it, which Robolectric does not run on
            // its own while the test thread is busy.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test fun scanFromTheStationIsRefusedAtTheLicenceGateAndEndsIncomplete() {
        ServicesStandIn.fetchSettings()
        assertNotNull(BdHelper.scanner)
        assertTrue(WebSecurity.isInitialized())
        BdCloudComm() // the cloud client is set up with the SDK

        AntivirusStation.scan(null)
        waitWhileScanning()
        // The refused licence ends as EMPTY_RESULT with the ScanIncomplete text and the noInternet
        // flag, not as RESULTS.
        assertEquals(StationStatus.EMPTY_RESULT, AntivirusStation.currentStatus())
        assertEquals(R.string.ScanIncomplete, AntivirusStation.currentCurrentStatusResId())
        assertTrue(AntivirusStation.baseUiState.value.noInternet)
        // The assertion expects CanStartSDK to return a code other than 200, which matches the
        // refusal seen above.
        assertTrue(LicenseActivator.getInstance().CanStartSDK() != 200)

        // Real-time protection is persisted, but the licence keeps the on-install scan off.
        AntivirusStation.setRealTimeActive(true)
        assertTrue(SharedPreferences.realtimeOn)
        assertFalse(BdHelper.scanner!!.GetOnInstallScanStatus())
        // Not premium: switched off again on resume.
        AntivirusStation.checkPremiumFeatures()
        assertFalse(SharedPreferences.realtimeOn)
    }

    @Test fun engineResultsBehindTheGateListTheSampleAndRemovingItDeletesTheFile() {
        val sample = File(context.filesDir, "sample.apk").apply {
            writeText("X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-" + "ANTIVIRUS-TEST-FILE!\$H+H*")
        }
        val clean = File(context.filesDir, "clean.apk").apply { writeText("just an apk") }
        val engine = BDAVSDK(context, null)
        // Two engine results are built, one for the sample and one for the clean file; only the
        // sample should become a listed AntivirusItem.
        val results = arrayListOf(sample, clean).mapTo(ArrayList()) { file ->
            engine.scanFile(file.path).let { v ->
                ResultInfo().apply { sPackage = file.path; result = v.kind; md5 = v.md5; sThreatName = v.threatName }
            }
        }
        val callback = AntivirusStation::class.java.getDeclaredField("scanCallback").apply { isAccessible = true }
            .get(AntivirusStation) as IResponseScan
        // No STARTED status is set first; delivering the results alone moves the station to
        // RESULTS.
        callback.ResponseScanFinished(results)

        assertEquals(StationStatus.RESULTS, AntivirusStation.currentStatus())
        val threat = AntivirusStation.currentResultList().single() as AntivirusItem
        assertEquals(sample.path, threat.uiState.value.packageName)
        assertEquals("EICAR-Test-File", threat.threatName)

        threat.selected = true
        // selectionChanged follows the flag change so the station takes in the new selection
        // before clear acts on it.
        AntivirusStation.selectionChanged()
        AntivirusStation.clear()
        assertEquals(StationStatus.FINISHED, AntivirusStation.currentStatus())
        // One cleaned item: the single selected threat, whose file is then gone and whose row is
        // removed from the list.
        assertEquals(1, AntivirusStation.currentCleanedCount())
        assertFalse(sample.exists())
        assertTrue(AntivirusStation.currentResultList().isEmpty())
    }

    /**
     * Each Intent goes to a new MainReceiver with a result list and a DURATION extra; the
     * on-install one carries a String and the on-mount one a Long, and both still post their
     * notification.
     */
    @Test fun scannerResultBroadcastsPostTheOnInstallAndOnMountNotifications() {
        val manager = context.getSystemService(NotificationManager::class.java)
        val infected = arrayListOf(ResultInfo().apply { sPackage = "com.example.bad"; result = 1 })
        MainReceiver().onReceive(context, Intent("com.lantavia.scanner.ON_INSTALL_SCAN_RESULT")
            .putExtra("RESULT_LIST", infected).putExtra("DURATION", "12"))
        val adware = arrayListOf(ResultInfo().apply { sPackage = "/sdcard/a.apk"; result = 4 })
        MainReceiver().onReceive(context, Intent("com.lantavia.scanner.ON_MOUNT_SCAN_RESULT")
            .putExtra("RESULT_LIST", adware).putExtra("DURATION", 5L))
        val titles = shadowOf(manager).allNotifications.map { it.extras.getCharSequence("android.title").toString() }
        // The titles are compared as sets, so the order in which the two notifications were posted
        // is not checked.
        assertEquals(listOf(R.string.OnInstallNotificationTitleInfected, R.string.OnMountNotificationTitleInfected).map { context.getString(it) }.toSet(), titles.toSet())
    }
}
