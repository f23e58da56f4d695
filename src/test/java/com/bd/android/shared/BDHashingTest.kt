/*
 * Robolectric tests of the shared hashing helpers and of the stored device id.
 */
package com.bd.android.shared

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BDHashingTest {
    @Test fun hashesStringsAndFilesAndReportsUnreadableFiles() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", BDHashing.doMd5("abc"))
        // With the last argument true the digest comes back in upper case, while doMd5 returns
        // lower case.
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", BDHashing.make_hash(BDHashing.SHA1, "abc", true))
        val file = File.createTempFile("hash", ".bin").apply { writeBytes("abc".toByteArray()); deleteOnExit() }
        assertEquals("900150983cd24fb0d6963f7d28e17f72", BDHashing.file_md5(file.path))
        // A missing file yields DIGEST_ERROR rather than an exception.
        assertEquals(BDHashing.DIGEST_ERROR, BDHashing.file_md5(file.path + ".missing"))
        assertEquals("hello".hashCode(), BDHashing.hash_String("hello"))
    }

    @Test fun deviceIdIsStableAndAnUnusableStoredIdIsReplaced() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val settings = SettingsManager.initialize(context)
        settings.setDeviceID("d41d8cd98f00b204e9800998ecf8427e") // md5 of ""
        // The stored value is not returned. The id given back is 32 lowercase hex digits, and a
        // second call returns the same id, so the replacement is kept.
        val id = BDUtils.optDeviceIdMd5(context, false)
        assertTrue(id.matches(Regex("[0-9a-f]{32}")))
        assertNotEquals("d41d8cd98f00b204e9800998ecf8427e", id)
        assertEquals(id, BDUtils.optDeviceIdMd5(context, false))
    }
}
