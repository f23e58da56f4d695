/*
 * Runs the cloud client against an in-process HTTPS server on a free local port. setUp points the
 * default HttpsURLConnection factory and the JVM trust-store properties at one self-signed key
 * store. It then starts a server that records each request and answers with the current status and
 * reply, and makes that server the client's only, freshly refreshed dispatch entry. The tests
 * check request shape and parsing, the credentials event, circuit-breaker counts, the two-step
 * sample upload and a background server-list refresh held back by configGate.
 */
package com.bd.android.shared.cloudcom

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.bd.android.shared.eventbus.Events
import com.bd.android.shared.localTls
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.joda.time.DateTimeUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/**
 * The cloud client against a local HTTPS server on 127.0.0.1, reached through the "bd.connect"
 * dispatch list setting. The server's certificate is made with the JDK's keytool.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class BdCloudCommTest {
    private lateinit var server: HttpsServer
    private lateinit var defaultFactory: SSLSocketFactory
    /**
     * These lists are thread-safe because the server's handler threads append to them while the
     * test thread reads.
     */
    private val bodies = CopyOnWriteArrayList<String>()
    private val headers = CopyOnWriteArrayList<String>()
    /**
     * Volatile, so a value set by the test thread is seen by the handler thread on the next
     * request.
     */
    @Volatile private var status = 200
    @Volatile private var reply = "{}"
    private val events = CopyOnWriteArraySet<String>()
    private val configGate = CountDownLatch(1) // holds the server list refresh until opened

    @Subscribe fun onInvalidCredentials(event: Events.InvalidCredentials) { events.add(event.reason) }

    @Before fun setUp() {
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        // tearDown puts the saved default back; the replacement lets the client's
        // HttpsURLConnection calls trust the self-signed certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        // The upload client (OkHttp) trusts the JVM trust store.
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")

        // Port 0 takes a free port, read back through server.address.port.
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { exchange ->
            bodies.add(exchange.requestMethod + " " + exchange.requestURI.path + " " + exchange.requestBody.readBytes().decodeToString())
            // The body is recorded before this wait, so a config request shows in bodies at once
            // while its answer is held until configGate opens or five seconds pass.
            if (exchange.requestURI.path.endsWith("bdnc/config")) configGate.await(5, TimeUnit.SECONDS)
            // Records the client id header and whether a UUID header was sent, e.g.
            // "test-client|true".
            headers.add(exchange.requestHeaders.getFirst("X-Nimbus-ClientId") + "|" + (exchange.requestHeaders.getFirst("X-Nimbus-UUID") != null))
            // Paths under /store always get this fixed answer, whatever reply holds.
            val out = (if (exchange.requestURI.path.startsWith("/store")) """{"md5":"x"}""" else reply).toByteArray()
            exchange.sendResponseHeaders(status, out.size.toLong())
            exchange.responseBody.use { it.write(out) }
        }
        server.start()

        val context = ApplicationProvider.getApplicationContext<Context>()
        BdCloudComm.initialize(context, "test-client")
        BdCloudCommSettings.getInstance().setDispatchList(CopyOnWriteArrayList(listOf("https://127.0.0.1:" + server.address.port)))
        // With the list fresh, requests go straight to the server with no config call, which
        // bodies.single() in the first test relies on; the async test moves the clock to make a
        // refresh due.
        BdCloudCommSettings.getInstance().setLastRefreshTime(DateTimeUtils.currentTimeMillis()) // the list is fresh
        EventBus.getDefault().register(this)
    }

    @After fun tearDown() {
        // Releases any handler still waiting on the gate before the server stops.
        configGate.countDown()
        EventBus.getDefault().unregister(this)
        server.stop(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
        listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStorePassword").forEach { System.clearProperty(it) }
        DateTimeUtils.setCurrentMillisSystem()
    }

    /**
     * Retries are off, so each call makes at most one request, which the body counts rely on.
     */
    private fun comm() = BdCloudComm().apply { setUseRetries(false) }

    companion object {
        // One certificate for the class: the upload client, built once, keeps the trust store it first read.
        private val store = File(System.getProperty("java.io.tmpdir"), "cloudcomm-" + System.nanoTime())
            .apply { mkdirs(); deleteOnExit() }.resolve("local.p12").apply { deleteOnExit() }
        private val ssl = localTls(store)
    }

    @Test fun jsonRpcRequestGoesToTheListedServerAndItsAnswerIsParsed() {
        reply = """{"jsonrpc":"2.0","id":1,"result":{"status_code":0}}"""
        val response = comm().request("url/status", "check", JSONObject().put("url", "http://example.com"), JSONObject().put("id", "a1"))

        assertEquals(200, response.httpResponseCode)
        assertEquals(0, response.resultResponse.getInt("status_code"))
        // The fourth argument appears in params under connect_source, and org.json escapes the
        // slashes of the URL.
        assertEquals("""POST /url/status {"id":1,"jsonrpc":"2.0","method":"check","params":{"url":"http:\/\/example.com","connect_source":{"id":"a1"}}}""", bodies.single())
        assertEquals("test-client|true", headers.single())

        // A JSON-RPC error 32004 tells the app the credentials were refused.
        reply = """{"jsonrpc":"2.0","id":1,"error":{"code":32004,"data":{"reason":"expired"}}}"""
        assertEquals(32004, comm().request("url/status", "check", null, null).errorCodeFromJsonRPC)
        // The reason arrives through onInvalidCredentials via the event bus.
        assertEquals(setOf("expired"), events)
    }

    @Test fun circuitBreakerOpensAfterFiveFailuresAndClosesAfterFiveSuccesses() {
        val comm = comm()
        status = 500
        reply = "down"
        repeat(5) { assertEquals(500, comm.request("url/status", JSONObject()).httpResponseCode) }
        // Open: the last error is replayed without reaching the server.
        assertEquals(500, comm.request("url/status", JSONObject()).httpResponseCode)
        // Still five: the sixth request never reached the server.
        assertEquals(5, bodies.size)

        // After 30 s probes go through; five successes close the circuit.
        DateTimeUtils.setCurrentMillisOffset(31_000)
        status = 200
        reply = """{"result":{}}"""
        repeat(5) { assertEquals(200, comm.request("url/status", JSONObject()).httpResponseCode) }
        // Five more bodies show that all five probes reached the server.
        assertEquals(10, bodies.size)

        // Closed again: one failure no longer blocks the next request (a half-open circuit would).
        status = 500
        comm.request("url/status", JSONObject())
        comm.request("url/status", JSONObject())
        assertEquals(12, bodies.size)
    }

    @Test fun failuresSpreadBetweenSuccessesLeaveTheCircuitClosed() {
        val comm = comm()
        // Each failure is followed by a success, so five failures never come in a row, and all ten
        // requests reach the server.
        repeat(5) {
            status = 500
            reply = "down"
            comm.request("url/status", JSONObject())
            status = 200
            reply = """{"result":{}}"""
            assertEquals(200, comm.request("url/status", JSONObject()).httpResponseCode)
        }
        assertEquals(10, bodies.size)
    }

    @Test fun sampleIsRegisteredThenSentToTheReturnedUri() {
        val sample = File.createTempFile("sample", ".apk").apply { writeText("apk bytes"); deleteOnExit() }
        reply = """{"result":{"uri":"https://127.0.0.1:${server.address.port}/store/1","id":"1"}}"""

        val response = KatastifUploader.upload("apk-reaper", sample, JSONObject().put("id", "a1"), JSONObject().put("bundle_id", "b1"))

        assertEquals(200, response.httpResponseCode)
        // The first request is the add call; substringAfter strips the recorded method and path,
        // leaving its JSON body.
        val add = JSONObject(bodies[0].substringAfter("POST /katastif/manager "))
        assertEquals("add", add.getString("method"))
        assertEquals("AEEA561D3B360205BB094EEEB48689BE", add.getJSONObject("params").getString("md5"))
        // The second request posts the file bytes to the uri from the reply.
        assertEquals("POST /store/1 apk bytes", bodies[1])
        assertEquals("test-client|true", headers[1]) // the upload client adds the Nimbus headers too
    }

    @Test fun asyncUploadReturnsAtOnceWhileTheDueServerRefreshRunsInTheBackground() {
        val sample = File.createTempFile("sample", ".apk").apply { writeText("apk bytes"); deleteOnExit() }
        DateTimeUtils.setCurrentMillisOffset(2 * 3_600_000L) // the server list is older than its hour
        val uploaded = CountDownLatch(1)

        val started = System.nanoTime()
        BdCloudComm().requestAsync("upload", sample) { if (it.httpResponseCode == 200) uploaded.countDown() }
        // requestAsync has to return within two seconds, although the config handler may block for
        // five.
        assertTrue(System.nanoTime() - started < 2_000_000_000L)

        configGate.countDown()
        assertTrue(uploaded.await(10, TimeUnit.SECONDS))
        // The config request reached the server before the upload did.
        assertEquals(listOf("POST /bdnc/config {}", "POST /upload apk bytes"), bodies)
    }
}
