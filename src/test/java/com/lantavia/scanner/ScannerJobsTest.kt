/*
 * Exercises the scanner library under Robolectric. It covers both service-backed scanners on a
 * detectable sample, a clean file and an absent package, the refusal of an unlicensed scan, the
 * rerun of pending requests, per-request result files, the progress timer and the file observer.
 * Scans report through IResponseScan, which onFinished adapts to a lambda that keeps the finished
 * list. The tests that use the Scanner singleton or an observer listener release it in a finally
 * block, which also runs when an assertion fails.
 */
package com.lantavia.scanner

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.bd.android.shared.LicenseActivator
import com.lantavia.antimalware.shared.fileobserver.BDFileObserver
import com.lantavia.antimalware.shared.fileobserver.BDFileSystemEvent
import com.lantavia.antimalware.shared.fileobserver.IFileSystemListener
import com.lantavia.scanner.server.BDFalxService
import com.lantavia.scanner.server.BDScanService
import com.lantavia.scanner.server.ScanRequestParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // DemoApp joins the build with the app package
class ScannerJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Only the finished callback is forwarded; progress reports are dropped.
     */
    private fun onFinished(done: (ArrayList<ResultInfo>) -> Unit) = object : IResponseScan {
        override fun ResponseScanFinished(resultScan: ArrayList<ResultInfo>) = done(resultScan)
        override fun ResponseScanInProgress(actionType: Int, packageAnalyzed: String?, progress: Int) {}
    }

    @Test fun bothServicesFindTheListedSamplePassACleanFileAndReportAMissingPackage() {
        // the EICAR test string, on the engine stand-in's detection list
        val sample = File(context.filesDir, "sample.apk").apply {
            // The \$ escapes stop Kotlin from reading the dollar signs as string templates.
            writeText("X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-" + "ANTIVIRUS-TEST-FILE!\$H+H*")
        }
        val clean = File(context.filesDir, "clean.apk").apply { writeText("just an apk") }
        // With false, unbindService does not call onServiceDisconnected on the client.
        shadowOf(context).setUnbindServiceCallsOnServiceDisconnected(false) // as on a device
        // The same request and the same checks run once for each client and its matching service.
        for ((scanner, serviceClass) in listOf(ScannerV2(context) to BDScanService::class.java, ScannerFalx(context) to BDFalxService::class.java)) {
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.setupService(serviceClass as Class<Service>)
            // bindService for this service's component now returns the binder of the instance
            // built above.
            shadowOf(context).setComponentNameAndServiceForBindService(ComponentName(context, serviceClass), service.onBind(null))
            var results: ArrayList<ResultInfo>? = null
            // the client below the licence gate: the request goes to the service and the results come back by file
            scanner.scanClient.startScanRequest(ScanRequestParams(6, 0, arrayListOf(sample.path, clean.path, "com.example.gone")), onFinished { results = it })
            // Polls for up to 10 seconds and idles the main looper each round, so posted
            // connection and result callbacks can run; results!! below fails if nothing arrived.
            val deadline = System.currentTimeMillis() + 10_000
            while (results == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            // Results are keyed by target, so the order in which the service returns them does not
            // matter.
            val byTarget = results!!.associateBy { it.sPackage }
            assertEquals(1, byTarget[sample.path]!!.result)
            assertEquals("EICAR-Test-File", byTarget[sample.path]!!.sThreatName)
            assertEquals(0, byTarget[clean.path]!!.result)
            // The absent package must come back with the fixed code -301 and must not be dropped.
            assertEquals(-301, byTarget["com.example.gone"]!!.result)
        }
    }

    @Test fun unlicensedScansAreRefusedWithTheLicenceCodeAndGatedModulesStayOff() {
        LicenseActivator.initLicense(context, "sdk settings")
        Scanner.initialize(context)
        try {
            var results: ArrayList<ResultInfo>? = null
            Scanner.getInstance().ScanAll(onFinished { results = it })
            // Exactly one result comes back, carrying the code that CanStartSDK() returns, instead
            // of one result per file.
            assertEquals(1, results!!.size)
            assertEquals(LicenseActivator.getInstance().CanStartSDK(), results!![0].result)
            Scanner.getInstance().SetOnInstallScanStatus(true)
            // The on-install setting reads back false even though true was set.
            assertFalse(Scanner.getInstance().GetOnInstallScanStatus())
        } finally {
            Scanner.getInstance().dispose()
        }
    }

    @Test fun revertRerunsEveryPendingRequestWithItsOwnCallback() {
        val scanner = ScannerFalx(context)
        val finished = mutableSetOf<String>()
        val pending = ConcurrentHashMap<Int, ScanServiceConnection<*>>()
        for ((id, name) in listOf(1 to "first", 2 to "second")) {
            val params = ScanRequestParams(6, 0, arrayListOf("/sdcard/$name.apk")).apply { requestId = id }
            // Each request gets its own callback, so the set shows which ones ran.
            pending[id] = ScanServiceConnection(scanner.scanClient, params, onFinished { finished.add(name) })
        }
        // pid -1 is not running, so the requests are rerun at once (and refused, unlicensed)
        scanner.RevertedScannerRunnable(-1, pending.keys, pending, 1, arrayListOf("/sdcard/first.apk"), 6, ConcurrentHashMap()).run()
        // Both callbacks ran, even though only first.apk is in the path list given to the
        // runnable.
        assertEquals(setOf("first", "second"), finished)
    }

    @Test fun resultsTravelPerRequestIdAndAreReadOnce() {
        Utils.writeResultsToFile(context, 7, arrayListOf(ResultInfo().apply { sPackage = "a"; result = 1 }))
        Utils.writeResultsToFile(context, 8, arrayListOf(ResultInfo().apply { sPackage = "b" }))
        // Reading 8 before 7 shows that results are kept per request id, not in the order they
        // were written.
        assertEquals("b", Utils.readResultsFromFile(context, 8).single().sPackage)
        assertEquals(1, Utils.readResultsFromFile(context, 7).single().result)
        // A second read of 7 is empty, so reading consumes the stored results.
        assertTrue(Utils.readResultsFromFile(context, 7).isEmpty())
    }

    @Test fun progressTimerEstimatesFromTheExpectedDurationAndStopsAtItsMaximum() {
        val updates = mutableListOf<Int>()
        // Maximum 97 over an expected duration of 10 seconds.
        val timer = ProgressTimer(97, 10_000, ProgressTimer.Callback { updates.add(it) })
        assertEquals(0, timer.progress)
        timer.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Halfway: 97 × 5 / 10 = 48.5, reported as 48.
        assertEquals(48, timer.progress)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // After 15 seconds, past the expected duration, the last update is the maximum.
        assertEquals(97, updates.last())
        val count = updates.size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Ten more seconds add no updates, so the timer has stopped.
        assertEquals(count, updates.size)
    }

    @Test fun fileObserverReportsANewApkInDownloadsAsAnEventToScan() {
        val events = LinkedBlockingQueue<BDFileSystemEvent>()
        val listener = object : IFileSystemListener {
            override fun getMonitoredFileExtensions(): Collection<String> = listOf(ApkFilesListener.APK_FILE_EXTENSION)
            override fun onFileSystemEvent(event: BDFileSystemEvent) { events.add(event) }
        }
        BDFileObserver.registerListener(listener)
        try {
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // The text file is written first; the listener monitors only the apk extension, so the
            // first event must be the apk's.
            File(downloads, "notes.txt").writeText("not an apk")
            val apk = File(downloads, "app.apk").apply { writeText("apk") }
            // Waits up to 10 seconds; the !! fails the test if no event arrives.
            val event = events.poll(10, TimeUnit.SECONDS)!!
            assertEquals(apk.path, event.path)
            assertTrue(event.eventType in eventsToBeScanned)
        } finally {
            BDFileObserver.unregisterListener(listener)
        }
    }
}
