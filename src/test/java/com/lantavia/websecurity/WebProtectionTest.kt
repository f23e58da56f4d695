/*
 * Drives web protection against UrlStatusServer, a local TLS server. setUp swaps the default HTTPS
 * socket factory for one from localTls, clears singletons that still hold an earlier test's
 * application, and points the cloud client's dispatch list at the server. tearDown stops the
 * server and restores the factory. checkUrlBar feeds a fake Chrome URL bar through BrowserMonitor
 * and Browser.collectData by reflection, then sends the URL to the cloud synchronously. The tests
 * check that a phishing URL opens WebSecurityAlert, that a clean URL is whitelisted after one
 * request, and that the setting toggles the SDK status.
 */
package com.lantavia.websecurity

import android.content.Context
import android.os.Looper
import android.view.accessibility.AccessibilityNodeInfo
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import com.bd.android.shared.localTls
import com.bellarix.combocleaner.FakeDevice
import com.bellarix.combocleaner.ServicesStandIn
import com.bellarix.combocleaner.WebSecurityAlert
import com.bellarix.combocleaner.stations.AntivirusStation
import com.bellarix.combocleaner.utils.Initializer
import com.bellarix.combocleaner.utils.SharedPreferences
import com.lantavia.websecurity.accessibility.Browser
import com.lantavia.websecurity.accessibility.Chrome
import com.lantavia.websecurity.cloud.UrlStatusServer
import com.lantavia.scanner.Scanner
import java.io.File
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import org.joda.time.DateTimeUtils
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/**
 * Browser URL checks against the cloud URL status stand-in (stubs/com/lantavia/websecurity/cloud),
 * run on 127.0.0.1 and reached through the cloud client's dispatch list setting.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class WebProtectionTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: UrlStatusServer
    private lateinit var defaultFactory: SSLSocketFactory

    @Before fun setUp() {
        val store = File(context.cacheDir, "local.p12")
        val ssl = localTls(store)
        // Kept so that tearDown can restore it; without that, later HTTPS connections in this JVM
        // would keep the local factory.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        // The server takes the same ssl object whose socket factory is now the client default.
        server = UrlStatusServer(File("stubs/com/lantavia/websecurity/cloud/url-list.txt"), ssl).apply { start() }

        // Singletons from earlier tests in this JVM hold the previous test's application.
        for (holder in listOf(LocalBroadcastManager::class.java, Class.forName("com.bd.android.shared.cloudcom.BdCloudCommSettings")))
            // Sets each class's static mInstance to null by reflection;
            // LocalBroadcastManager.getInstance then builds a new instance on this test's context.
            holder.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // Every Initializer field whose name ends in Receiver is set to null on the shared
        // instance.
        Initializer::class.java.declaredFields.filter { it.name.endsWith("Receiver") }
            .forEach { it.isAccessible = true; it.set(Initializer.instance, null) }
        // The app sets the SDKs up as it does once the settings server sent the "sdk" string.
        ServicesStandIn.fetchSettings()
        // The cloud client's server list ("bd.connect" settings) points at the stand-in.
        context.getSharedPreferences("bd.connect", Context.MODE_PRIVATE).edit()
            .putString("dispatch_list", JSONArray(listOf(server.address)).toString())
            .putLong("dispatch_last_refresh_time", DateTimeUtils.currentTimeMillis()).commit()
        // Empties the whitelist, so the isInWhiteList check in cleanUrlOpensNothingAndIsCached
        // reflects only that test's own lookup.
        WebSecuritySQL.getInstance().resetWhiteListData()
    }

    @After fun tearDown() {
        server.stop()
        if (WebSecurity.isInitialized()) WebSecurity.dispose()
        if (Scanner.isInitialized()) Scanner.getInstance().dispose()
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
    }

    /** Chrome's URL bar as the accessibility service sees it. */
    private fun chromeWindow(text: String) = object : AccessibilityNodeInfo() {
        // Only Chrome's url_bar id returns a node, carrying the given text; every other id finds
        // nothing.
        override fun findAccessibilityNodeInfosByViewId(viewId: String): List<AccessibilityNodeInfo> =
            if (viewId == "com.android.chrome:id/url_bar") listOf(AccessibilityNodeInfo().apply { this.text = text }) else emptyList()
    }

    /** The browser reads the URL bar; the lookup behind the licence gate goes to the cloud. */
    private fun checkUrlBar(text: String): ResultInfo {
        val chrome = Chrome()
        val monitorClass = Class.forName("com.lantavia.websecurity.accessibility.BrowserMonitor")
        monitorClass.getMethod("initialize", Context::class.java).apply { isAccessible = true }.invoke(null, context)
        val monitor = monitorClass.getMethod("getInstance").apply { isAccessible = true }.invoke(null)
        // The inner class's constructor takes the BrowserMonitor instance as its outer object,
        // then the fake window.
        val root = Class.forName(monitorClass.name + "\$RootInActiveWindowNodeInfo")
            .getConstructor(monitorClass, AccessibilityNodeInfo::class.java).apply { isAccessible = true }
            .newInstance(monitor, chromeWindow(text))
        // collectData reads the URL bar into chrome.url, which the next line copies together with
        // Chrome's package name.
        Browser::class.java.getMethod("collectData", Class.forName(monitorClass.name + "\$NodeInfo")).invoke(chrome, root)
        val info = ResultInfo().apply { browserPackageName = chrome.packageName; sUrl = chrome.url }
        // The private synchronous send is called directly with no listener; the verdict is written
        // into info.
        WebSecurityTasks::class.java.getDeclaredMethod("sincronSendUrlToCloud", String::class.java, ResultInfo::class.java, IScannedUrlListener::class.java)
            .apply { isAccessible = true }.invoke(WebSecurityTasks.getInstance(), info.sUrl, info, null)
        // Runs the work the check posted to the main looper before the caller asserts on info or
        // on started activities.
        shadowOf(Looper.getMainLooper()).idle()
        return info
    }

    @Test fun phishingUrlInChromeOpensTheWarning() {
        FakeDevice.checkActivities()
        // In front of the gate: the licence refuses module 32, so the check asks nothing.
        val refused = ResultInfo().apply { sUrl = "http://phishing-login.test/account" }
        WebSecurityTasks.getInstance().checkOnChangeUrlSync(refused, null)
        // Zero requests: the refusal happened before any call to the server.
        assertEquals(0, server.requestCount)

        val info = checkUrlBar("phishing-login.test/account")
        assertEquals("http://phishing-login.test/account", info.sUrl)
        assertEquals(listOf(5), info.resultUrl)
        val alert = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(WebSecurityAlert::class.java.name, alert.component!!.className)
        // The alert receives the whole ResultInfo as the serializable URL_RESULT extra, including
        // its category list.
        assertEquals(listOf("phishing"), (alert.getSerializableExtra("URL_RESULT") as ResultInfo).categories)
    }

    @Test fun cleanUrlOpensNothingAndIsCached() {
        val info = checkUrlBar("www.example.org/news")
        assertEquals(listOf(1), info.resultUrl)
        assertNull(shadowOf(context as android.app.Application).nextStartedActivity)
        // Exactly one request reached the server for this check.
        assertEquals(1, server.requestCount)
        assertTrue(WebSecuritySQL.getInstance().isInWhiteList("http://www.example.org/news", "example.org"))
    }

    @Test fun webProtectionSettingSwitchesTheSdkStatus() {
        // Turning it on sets both the app preference and the SDK status; turning it off clears the
        // SDK status.
        AntivirusStation.setWebProtectionActive(true)
        assertTrue(SharedPreferences.webProtectionOn)
        assertTrue(SettingsManager.getInstance(context).webSecurityStatus)
        AntivirusStation.setWebProtectionActive(false)
        assertFalse(SettingsManager.getInstance(context).webSecurityStatus)
    }
}
