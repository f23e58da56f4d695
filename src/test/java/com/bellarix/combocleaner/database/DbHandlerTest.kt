/*
 * Robolectric tests of DbHandler, a process-wide database singleton. Before each test, its cached
 * instance is cleared by reflection, so DbHandler.instance builds a new handler. One test saves
 * media, app-notification, malicious-site, licence and AI-chat rows through the handler and reads
 * each back. The other writes a version-40 database with an older Media table, checks that the
 * handler rebuilds the schema, and checks that the licence survives a later upgrade.
 */
package com.bellarix.combocleaner.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.test.core.app.ApplicationProvider
import com.bellarix.combocleaner.entities.AppNotifications
import com.bellarix.combocleaner.entities.MediaFile
import com.bellarix.combocleaner.entities.aiChat.AiChatConversation
import com.bellarix.combocleaner.entities.aiChat.AiChatTransaction
import com.bellarix.combocleaner.stations.license.ActivationResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DbHandlerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun newProcess() {
        // the handler is one per process; each test gets a fresh one over its own files
        DbHandler::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun schemaRoundTripsTheRowsTheJobsUse() {
        val db = DbHandler.instance(context)!!
        // Dates go in as seconds, so the milliseconds clock is divided by 1000.
        val now = System.currentTimeMillis() / 1000

        val photo = File(context.filesDir, "IMG_1.jpg").apply { writeBytes(ByteArray(100)) }
        db.saveMediaFile(MediaFile().apply {
            path = photo.path; dirPath = photo.parent!!; bytes = 100; blur = 0.5
            modificationDate = now - 1000; dateAdded = now
        })
        // With a threshold of 1.0, the photo's blur of 0.5 qualifies, so exactly this one photo
        // comes back. The test leaves the callback argument empty.
        val blurry = db.getBlurryMedia(1.0) { _, _ -> }
        assertEquals(listOf(photo.path), blurry.map { it.path })
        assertEquals(100L, blurry[0].bytes)
        assertEquals(now, db.getMediaNewestDateAdded())

        db.save(AppNotifications().apply { packageName = "com.example.app"; notificationsCount = 7; disabled = true })
        val notifications = db.getAppNotificationsList().single()
        assertEquals(7L, notifications.notificationsCount)
        assertTrue(notifications.disabled)

        db.saveMaliciousSite("bad.example")
        // A host matches by domain suffix, so push.bad.example resolves to bad.example.
        // notbad.example ends with the same characters but gives null, so the match falls on a
        // label boundary.
        assertEquals("bad.example", db.getMaliciousDomain("push.bad.example"))
        assertNull(db.getMaliciousDomain("notbad.example"))

        db.saveLicense(ActivationResponse(data = "{\"token\":\"t\"}"))
        assertEquals("{\"token\":\"t\"}", db.getLicense().data)

        val chat = AiChatConversation(false).apply { chatId = "c1" }
        chat.addTransaction(AiChatTransaction(-1L).apply { question = "how are you today"; answer = "fine"; date = now })
        // The conversation is saved with its one transaction, and on loading, that transaction
        // comes back inside its uiState.
        db.save(chat)
        val loaded = db.getAiChatConversations().single()
        assertEquals("c1", loaded.chatId)
        assertEquals("fine", loaded.uiState.value.transactions.single().answer)
    }

    @Test
    fun upgradeRebuildsTheSchemaAndKeepsTheLicence() {
        // a database of version 40 with an older Media table
        object : SQLiteOpenHelper(context, "ComboCleanerDatabase", null, 40) {
            /**
             * Creates the file under the handler's database name with a Media table that lacks the
             * newer columns. Opening the writable database and closing it writes version 40 to
             * disk; the empty onUpgrade is not reached for a new file.
             */
            override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE Media(id INTEGER PRIMARY KEY, blob BLOB)")
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.apply { writableDatabase; close() }

        // The handler opens the version-40 file at its own newer version, so its upgrade path runs
        // before the first save.
        val handler = DbHandler.instance(context)!!
        handler.saveMediaFile(MediaFile().apply { path = "/sdcard/a.jpg"; dirPath = "/sdcard"; dateAdded = 5 })
        assertEquals(5L, handler.getMediaNewestDateAdded()) // date_added exists only in the rebuilt table

        handler.saveLicense(ActivationResponse(data = "licence"))
        // Runs onUpgrade directly on the current database, so the licence row saved just before
        // must be carried across the rebuild.
        handler.onUpgrade(handler.writableDatabase, 41, 42)
        assertEquals("licence", handler.getLicense().data)
    }
}
