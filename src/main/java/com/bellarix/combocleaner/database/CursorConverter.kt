/*
 * Turns rows of an Android database Cursor into the app's entity objects. toList walks the cursor
 * from its first row and asks toModel for each row. toModel picks one of the per-entity readers by
 * the reified type argument and turns any failure into null. Each reader fills a fresh object by
 * column name from whatever row the cursor is on and never moves the cursor. toSingleVal serves
 * queries that return one value in the first column.
 */
package com.bellarix.combocleaner.database

import android.annotation.SuppressLint
import android.database.Cursor
import android.net.Uri
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.entities.AppNotifications
import com.bellarix.combocleaner.entities.MediaFile
import com.bellarix.combocleaner.entities.MediaForSimCheck
import com.bellarix.combocleaner.entities.MediaSimFile
import com.bellarix.combocleaner.entities.MediaSimilarity
import com.bellarix.combocleaner.entities.aiChat.AiChatConversation
import com.bellarix.combocleaner.entities.aiChat.AiChatTransaction
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.stations.license.ActivationResponse
import com.bellarix.combocleaner.utils.MatSerializer
import java.io.File

object CursorConverter {
    // Rows that fail to convert are skipped; reading stops early when the activity is stopping.
    inline fun <reified T : Any> toList(
        cursor: Cursor,
        progressCallback: (Long) -> Unit = {}
    ): List<T> {
        val data = ArrayList<T>()

        // An empty cursor makes moveToFirst false, so an empty list comes back. The cursor is
        // never closed here; closing it stays the caller's job.
        if (cursor.moveToFirst()) {
            while (true) {
                try {
                    val item = toModel<T>(cursor)
                    if (item != null) {
                        data.add(item)
                    }
                    // Progress reports the zero-based position, so the third row reports 2. Rows
                    // that map to null still report progress.
                    progressCallback(cursor.position.toLong())
                } catch (e: Exception) {
                    // This branch runs only when something outside toModel throws, such as
                    // progressCallback, because toModel already catches conversion errors. The
                    // loop then moves past that row instead of retrying it.
                    if (cursor.moveToNext() && !DemoApp.ActivityIsStopping) {
                        continue
                    }
                    break
                }
                // The stop flag is checked after each move, so a stop set mid-read returns the
                // rows gathered so far.
                if (!cursor.moveToNext() || DemoApp.ActivityIsStopping) {
                    break
                }
            }
        }
        return data
    }

    /**
     * getColumnIndex gives -1 for a missing column, which the suppressed lint check warns about.
     * Reading at -1 fails, and toModel then drops the row.
     */
    @SuppressLint("Range")
    fun toActivationResponse(cursor: Cursor): ActivationResponse {
        val activationResponse = ActivationResponse()
        activationResponse.id = cursor.getLong(cursor.getColumnIndex("id"))
        activationResponse.data = cursor.getString(cursor.getColumnIndex("data"))
        return activationResponse
    }

    @SuppressLint("Range")
    fun toAiChatConversation(cursor: Cursor): AiChatConversation {
        val conv = AiChatConversation(false)
        conv.id = cursor.getLong(cursor.getColumnIndex("id"))
        conv.chatId = cursor.getString(cursor.getColumnIndex("chatId"))
        conv.title = cursor.getString(cursor.getColumnIndex("title"))
        return conv
    }

    @SuppressLint("Range")
    fun toAiChatTransaction(cursor: Cursor): AiChatTransaction {
        val tr = AiChatTransaction(cursor.getLong(cursor.getColumnIndex("id")))
        tr.conversationId = cursor.getLong(cursor.getColumnIndex("conversationId"))
        tr.date = cursor.getLong(cursor.getColumnIndex("date"))
        tr.question = cursor.getString(cursor.getColumnIndex("question"))
        // The image column holds Base64 text. initImageFromBase64 must run after imageBase64 is
        // set so it has the stored text to work from.
        tr.imageBase64 = cursor.getString(cursor.getColumnIndex("image"))
        tr.answer = cursor.getString(cursor.getColumnIndex("answer"))
        tr.initImageFromBase64()
        return tr
    }

    @SuppressLint("Range")
    fun toAppNotifications(cursor: Cursor): AppNotifications {
        val item = AppNotifications()
        item.id = cursor.getLong(cursor.getColumnIndex("id"))
        // Column names differ from field names here: app fills packageName and count fills
        // notificationsCount. name is not read and keeps its default.
        item.packageName = cursor.getString(cursor.getColumnIndex("app"))
        item.notificationsCount = cursor.getLong(cursor.getColumnIndex("count"))
        item.stoppedNotificationsCount = cursor.getLong(cursor.getColumnIndex("stopped_count"))
        // Only a stored 1 counts as disabled; 0, 2 or any other value reads as false.
        item.disabled = cursor.getInt(cursor.getColumnIndex("disabled")) == 1
        return item
    }

    @SuppressLint("Range")
    fun toMediaFile(cursor: Cursor): MediaFile {
        val mediaFile = MediaFile()
        mediaFile.id = cursor.getLong(cursor.getColumnIndex("id"))
        mediaFile.path = cursor.getString(cursor.getColumnIndex("path"))
        val file = File(mediaFile.path)
        // The stored size is used only when the file on disk is longer than 1 byte. A deleted file
        // has length 0, so its bytes become 0 and bytesString is built from 0.
        mediaFile.bytes = if (file.length() > 1) {
            cursor.getLong(cursor.getColumnIndex("size"))
        } else 0
        mediaFile.bytesString = mediaFile.bytes.toBytesString()
        mediaFile.modificationDate = cursor.getLong(cursor.getColumnIndex("modification_date"))
        mediaFile.dateAdded = cursor.getLong(cursor.getColumnIndex("date_added"))
        mediaFile.analyzeDate = cursor.getLong(cursor.getColumnIndex("analyze_date"))
        mediaFile.blur = cursor.getDouble(cursor.getColumnIndex("blur"))
        mediaFile.brightness = cursor.getDouble(cursor.getColumnIndex("brightness"))
        // The name is the last path segment, so /storage/DCIM/a.jpg gives a.jpg.
        mediaFile.name = File(mediaFile.path).name
        mediaFile.simGroupId = cursor.getLong(cursor.getColumnIndex("sim_media_group_id"))
        val uriStr = cursor.getString(cursor.getColumnIndex("uri"))
        // A null or empty uri leaves mediaFile.uri at its default instead of parsing an empty
        // string.
        if (!uriStr.isNullOrEmpty()) {
            mediaFile.uri = Uri.parse(uriStr)
        }
        mediaFile.dirPath = cursor.getString(cursor.getColumnIndex("dir_path"))
        return mediaFile
    }

    @SuppressLint("Range")
    fun toMediaForSimCheck(cursor: Cursor): MediaForSimCheck {
        val m4sc = MediaForSimCheck()
        m4sc.media1id = cursor.getLong(cursor.getColumnIndex("id1"))
        m4sc.media2id = cursor.getLong(cursor.getColumnIndex("id2"))
        return m4sc
    }

    @SuppressLint("Range")
    fun toMediaSimFile(cursor: Cursor): MediaSimFile {
        val file = MediaSimFile()
        file.id = cursor.getLong(cursor.getColumnIndex("id"))
        file.simGroupId = cursor.getLong(cursor.getColumnIndex("sim_media_group_id"))
        // The blob bytes go to a new MatSerializer, whose result becomes feature. A failure there
        // drops the whole row in toModel.
        file.feature = MatSerializer().toMat(cursor.getBlob(cursor.getColumnIndex("blob")))
        file.modificationDate = cursor.getLong(cursor.getColumnIndex("modification_date"))
        return file
    }

    @SuppressLint("Range")
    fun toMediaSimilarity(cursor: Cursor): MediaSimilarity {
        val sim = MediaSimilarity()
        sim.id = cursor.getLong(cursor.getColumnIndex("id"))
        sim.media01Id = cursor.getLong(cursor.getColumnIndex("media01_id"))
        sim.media02Id = cursor.getLong(cursor.getColumnIndex("media02_id"))
        sim.mark = cursor.getDouble(cursor.getColumnIndex("mark"))
        sim.analyzeDate = cursor.getLong(cursor.getColumnIndex("analyze_date"))
        return sim
    }

    // Reads the first column of the current row as the requested type.
    inline fun <reified T> toSingleVal(cursor: Cursor): T {
        // T is reified, so its class is known at run time. Any type but the four listed throws;
        // for example, toSingleVal<Float> fails. Column 0 is read from the current row, so the
        // caller must position the cursor first.
        return when (T::class) {
            Long::class -> cursor.getLong(0) as T
            Int::class -> cursor.getInt(0) as T
            Double::class -> cursor.getDouble(0) as T
            String::class -> cursor.getString(0) as T
            else -> throw IllegalStateException("Unsupported value type")
        }
    }

    inline fun <reified T> toModel(cursor: Cursor): T? {
        return try {
            cursor.run {
                // Matching is on the exact class, so a subclass of a listed entity falls to the
                // else branch.
                val item: T = when (T::class) {
                    AppNotifications::class -> toAppNotifications(this) as T
                    MediaFile::class -> toMediaFile(this) as T
                    MediaForSimCheck::class -> toMediaForSimCheck(this) as T
                    MediaSimFile::class -> toMediaSimFile(this) as T
                    MediaSimilarity::class -> toMediaSimilarity(this) as T
                    AiChatConversation::class -> toAiChatConversation(this) as T
                    AiChatTransaction::class -> toAiChatTransaction(this) as T
                    ActivationResponse::class -> toActivationResponse(this) as T
                    else -> throw IllegalStateException("There is no such Model (T)")
                }
                item
            }
        } catch (e: Exception) {
            null
        }
    }
}
