/*
 * Runs CCDBWorker against a local CcdbServer that serves one list file, and checks what the worker
 * stores, when it asks the server again, and that it refuses a file whose signature or hash fails.
 * Each test gets a fresh server, started with its address in the combocleaner.ccdbWebUrl system
 * property and stopped with that property cleared. Between worker runs the tests read the server's
 * request count and edit the files.json stored under the app's data directory.
 */
package com.bellarix.combocleaner.workers

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.ccdb.CcdbServer
import com.bellarix.combocleaner.ccdb.model.FilesModel
import com.bellarix.combocleaner.database.DbHandler
import com.bellarix.combocleaner.utils.EncryptorHelper
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CcdbUpdateTest {
    private val app = ApplicationProvider.getApplicationContext<DemoApp>()
    private lateinit var server: CcdbServer

    @Before
    fun startServer() {
        // list is declared further down but is already set here, since property initialisers run
        // when the test object is built, before any @Before method.
        server = CcdbServer(list).apply { start() }
        System.setProperty("combocleaner.ccdbWebUrl", server.address)
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("combocleaner.ccdbWebUrl")
    }

    /**
     * Each call builds a new worker on its own single-thread executor and calls doWork directly,
     * so the run has finished by the next line.
     */
    private fun runWorker() = TestWorkerBuilder<CCDBWorker>(app, Executors.newSingleThreadExecutor()).build().doWork()

    private val list = File("stubs/com/bellarix/combocleaner/ccdb/pn_spam.txt")

    /** Dates the stored files.json as downloaded that many hours ago. */
    private fun updatedHoursAgo(hours: Long) {
        // Needs an earlier worker run: this is the files.json the worker stored, and readText
        // throws if it is absent.
        val local = File(app.applicationInfo.dataDir, "updates/files.json")
        val model = Json.decodeFromString(FilesModel.serializer(), local.readText())
        model.date = System.currentTimeMillis() - Duration.ofHours(hours).toMillis()
        local.writeText(Json.encodeToString(FilesModel.serializer(), model))
    }

    @Test
    fun theWorkerStoresTheListedSitesThenAsksAgainOnlyAfter23Hours() {
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals("prize-alerts.test", DbHandler.instance(app)!!.getMaliciousDomain("www.prize-alerts.test"))
        val requests = server.requestCount.get()
        // One hour old: the next run must send no request, so the count stays equal.
        updatedHoursAgo(1)
        runWorker()
        assertEquals(requests, server.requestCount.get())
        // 24 hours old: exactly one more request is expected.
        updatedHoursAgo(24)
        runWorker()
        assertEquals(requests + 1, server.requestCount.get())
    }

    @Test
    fun aFileWhoseSignatureOrHashDoesNotMatchIsNotStored() {
        val filesJson = server.served.getValue("files.json")
        val file = Json.decodeFromString(FilesModel.serializer(), filesJson).files.single()
        val stored = File(app.applicationInfo.dataDir, "updates/" + file.fileName)
        val content = server.served.getValue(file.fileName)
        // The same list encrypted and signed by another server: it decrypts, but the signature is not this one's.
        val other = CcdbServer(list).apply { start(); stop() }
        // Only the file body is swapped, so files.json and its hash stay as this server served
        // them.
        server.served[file.fileName] = other.served.getValue(file.fileName)
        runWorker()
        assertFalse(stored.exists())
        server.served[file.fileName] = content
        // Second case: the original body is back, but files.json now names a different hash.
        server.served["files.json"] = filesJson.replace(file.hash, EncryptorHelper.get256Hash("other.test"))
        runWorker()
        assertFalse(stored.exists())
    }
}
