/*
 * Checks the scanner's plain rules: which result codes count as errors, how a file name is cut
 * from a path, and that the app's pinned resource ids resolve to the app's values.
 */
package com.lantavia.scanner

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.bellarix.combocleaner.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // DemoApp joins the build with the app package
class ScanResultRulesTest {
    @Test fun errorCodesAndHttpFailuresAreErrorsButVerdictsAreNot() {
        assertTrue(isError(-307)) // a listed engine error
        assertTrue(isError(503))
        assertFalse(isError(0))   // clean
        assertFalse(isError(1))   // malware is a verdict, not an error
        assertFalse(isError(600))
    }

    @Test fun fileNameIsTheLastPathSegment() {
        assertEquals("a.apk", getFileNameFromPath("/sdcard/Download/a.apk"))
        // A path with no slash gives an empty string, not the name itself.
        assertEquals("", getFileNameFromPath("a.apk"))
    }

    @Test fun pinnedResourceIdsResolveToTheAppsValues() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // 0xFF000000 is a Long literal beyond Int range, so toInt() is needed to get the
        // opaque-black color int.
        assertEquals(0xFF000000.toInt(), context.getColor(R.color.black))
        assertEquals("FGND_SERVICES", context.getString(R.string.FGND_SERVICES_ID))
    }
}
