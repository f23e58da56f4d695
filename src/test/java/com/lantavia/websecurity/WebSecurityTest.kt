/*
 * Robolectric tests for the web security SDK, covering three separate paths: the refusal a URL
 * check gets when the licence cannot be validated, the 30-minute lifetime of whitelist rows in
 * WebSecuritySQL, and the mapping of cloud status replies to result codes. WebSecurity's singleton
 * and the Joda-Time clock are process-wide state, so tearDown resets both after every test.
 */
package com.lantavia.websecurity

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.bd.android.shared.LicenseActivator
import org.joda.time.DateTimeUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WebSecurityTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After fun tearDown() {
        if (WebSecurity.isInitialized()) WebSecurity.dispose()
        // Undoes the fixed clock set by the whitelist test, which would otherwise leak into later
        // tests.
        DateTimeUtils.setCurrentMillisSystem()
    }

    @Test fun unlicensedSdkRefusesUrlChecksAndStaysOff() {
        WebSecurity.initialize(context)
        var result: ResultInfo? = null
        WebSecurity.getInstance().ScanUrl("example.com", IResponseWebSecurity { result = it })
        // The callback arrives asynchronously, so the test polls for up to 5 s and idles the
        // paused Robolectric main looper so that posted work runs. If the callback never comes,
        // result stays null and the !! below throws.
        val deadline = System.currentTimeMillis() + 5000
        while (result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val refusal = LicenseActivator.getInstance().CanStartSDK()
        assertNotEquals(200, refusal)
        // The licence refusal code is passed through unchanged as the result.
        assertEquals(refusal, result!!.resultConnection)
        assertNull(result!!.sUrl) // nothing was asked of the cloud

        // A stored "on" does not switch protection on without the licence module.
        SettingsManager.getInstance(context).setWebSecurityStatus(true)
        assertFalse(WebSecurity.getInstance().GetWebSecurityStatus())
        // The browser path drops the URL: no result, no broadcast.
        val info = ResultInfo().apply { sUrl = "http://example.com" }
        WebSecurityTasks.getInstance().checkOnChangeUrlSync(info, null)
        assertEquals(0, info.resultConnection)
    }

    @Test fun whitelistEntriesExpireAfterThirtyMinutes() {
        WebSecuritySQL.create(context)
        val db = WebSecuritySQL.getInstance()
        db.resetWhiteListData()
        val t0 = 1_000_000_000L
        db.insertUrlInWhiteList(" ", "example.com", "news,sports", t0)

        // 29 minutes is 1,740,000 ms after insertion, inside the 30-minute window.
        DateTimeUtils.setCurrentMillisFixed(t0 + 29 * 60_000)
        assertTrue(db.isInWhiteList("http://example.com/a", "example.com"))
        assertEquals("news,sports", db.getCategoriesForUrlOrDomain("http://example.com/a", "example.com"))

        // 31 minutes, or 1,860,000 ms, is past the window.
        DateTimeUtils.setCurrentMillisFixed(t0 + 31 * 60_000)
        assertFalse(db.isInWhiteList("http://example.com/a", "example.com"))
        // Moving the clock back shows that the lookup above deleted the row rather than only
        // hiding it.
        DateTimeUtils.setCurrentMillisFixed(t0 + 29 * 60_000)
        assertFalse(db.isInWhiteList("http://example.com/a", "example.com")) // the expired row was deleted
    }

    @Test fun cloudStatusMapsToResultCodes() {
        assertEquals(listOf(1), Utils.getStatusUrl(JSONObject("""{"status_code":0}""")))
        // Each category in the comma-separated status_message gives one code, here 4 and 5.
        assertEquals(listOf(4, 5), Utils.getStatusUrl(JSONObject("""{"status_code":1,"status_message":"phishing, malware"}""")))
        assertEquals(emptyList<Int>(), Utils.getStatusUrl(JSONObject("""{"status_code":2}""")))
    }
}
