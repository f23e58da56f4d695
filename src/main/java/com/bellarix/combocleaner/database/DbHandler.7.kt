package com.bellarix.combocleaner.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.entities.AppNotifications
import com.bellarix.combocleaner.entities.MediaFile
import com.bellarix.combocleaner.entities.MediaForSimCheck
import com.bellarix.combocleaner.entities.MediaSimFile
import com.bellarix.combocleaner.entities.MediaSimilarity
import com.bellarix.combocleaner.entities.aiChat.AiChatConversation
import com.bellarix.combocleaner.entities.aiChat.AiChatTransaction
import com.bellarix.combocleaner.stations.license.ActivationResponse
import kotlin.reflect.KClass

class DbHandler : SQLiteOpenHelper {

    constructor(context: Context, name: String, version: Int) : super(context, name, null, version)

    fun getBrightIssuesMedia(
        minimumBrightness: Double,
        maximumBrightness: Double,
        progressCallback: (Long, Long) -> Unit
    ): MutableList<MediaFile> {
        val countData = QueryData(
            "Media",
            arrayOf("count()"),
            " (brightness < ? AND brightness > -0.1) OR brightness > ?",
            arrayOf(minimumBrightness.toString(), maximumBrightness.toString())
        )

        var countCursor: Cursor? = null
        val counts: MutableList<Long> = try {
            // An empty raw query means the structured query is built from table, columns and
            // selection.
            val cursor = if (countData.query == "") {
                readableDatabase.query(
                    countData.table, countData.columns, countData.selection,
                    countData.selectionArgs, countData.groupBy, "", countData.orderBy, countData.limit
                )
            } else {
                readableDatabase.rawQuery(countData.query, countData.selectionArgs)
            }
            // Stored outside the try so finally can close it; it stays null if the query itself
            // threw.
            countCursor = cursor
            val converter = CursorConverter
            val list = ArrayList<Long>()
            if (cursor.moveToFirst()) {
                do {
                    // Rows are mapped by the item type; scalar types are read from the first column
                    val item: Long? = try {
                        val itemClass: KClass<*> = Long::class
                        when (itemClass) {
                            MediaFile::class -> converter.toMediaFile(cursor) as Long
                            MediaSimFile::class -> converter.toMediaSimFile(cursor) as Long
                            MediaForSimCheck::class -> converter.toMediaForSimCheck(cursor) as Long
                            MediaSimilarity::class -> converter.toMediaSimilarity(cursor) as Long
                            AppNotifications::class -> converter.toAppNotifications(cursor) as Long
                            ActivationResponse::class -> converter.toActivationResponse(cursor) as Long
                            AiChatConversation::class -> converter.toAiChatConversation(cursor) as Long
                            AiChatTransaction::class -> converter.toAiChatTransaction(cursor) as Long
                            // itemClass is Long here, so each row yields the count from column 0.
                            Long::class, String::class -> when (itemClass) {
                                Long::class -> cursor.getLong(0)
                                String::class -> cursor.getString(0) as Long
                                else -> cursor.getString(0) as Long
                            }
                            else -> null
                        }
                    } catch (e: Exception) {
                        null
                    }
                    if (item != null) {
                        list.add(item)
                    }
                } while (cursor.moveToNext() && !DemoApp.ActivityIsStopping)
            }
            list
        } catch (e: SQLiteException) {
            ArrayList()
        } finally {
            countCursor?.close()
        }

        // If the count query fails or returns no row, total falls back to 1 so the callback still
        // gets a positive total; a real count of 0 is passed through as 0.
        val total = counts.firstOrNull() ?: 1L
        progressCallback(0L, total)

        // Same filter as the count, so the count matches the rows read here; sorted ascending,
        // darkest first.
        val mediaData = QueryData(
            "Media",
            selection = " (brightness < ? AND brightness > -0.1) OR brightness > ?",
            selectionArgs = arrayOf(minimumBrightness.toString(), maximumBrightness.toString()),
            orderBy = "brightness"
        )

        var mediaCursor: Cursor? = null
        return try {
            val cursor = if (mediaData.query == "") {
                readableDatabase.query(
                    mediaData.table, mediaData.columns, mediaData.selection,
                    mediaData.selectionArgs, mediaData.groupBy, "", mediaData.orderBy, mediaData.limit
                )
            } else {
                readableDatabase.rawQuery(mediaData.query, mediaData.selectionArgs)
            }
            mediaCursor = cursor
            val converter = CursorConverter
            val mediaFiles = ArrayList<MediaFile>()
            if (cursor.moveToFirst()) {
                do {
                    // Rows are mapped by the item type; scalar types are read from the first column
                    val file: MediaFile? = try {
                        val itemClass: KClass<*> = MediaFile::class
                        when (itemClass) {
                            MediaFile::class -> converter.toMediaFile(cursor) as MediaFile
                            MediaSimFile::class -> converter.toMediaSimFile(cursor) as MediaFile
                            MediaForSimCheck::class -> converter.toMediaForSimCheck(cursor) as MediaFile
                            MediaSimilarity::class -> converter.toMediaSimilarity(cursor) as MediaFile
                            AppNotifications::class -> converter.toAppNotifications(cursor) as MediaFile
                            ActivationResponse::class -> converter.toActivationResponse(cursor) as MediaFile
                            AiChatConversation::class -> converter.toAiChatConversation(cursor) as MediaFile
                            AiChatTransaction::class -> converter.toAiChatTransaction(cursor) as MediaFile
                            Long::class, String::class -> when (itemClass) {
                                Long::class -> cursor.getLong(0) as MediaFile
                                String::class -> cursor.getString(0) as MediaFile
                                else -> cursor.getString(0) as MediaFile
                            }
                            else -> null
                        }
                    } catch (e: Exception) {
                        null
                    }
                    if (file != null) {
                        mediaFiles.add(file)
                        // Progress counts only rows actually added, so skipped rows leave the
                        // first value below total.
                        progressCallback(mediaFiles.size.toLong(), total)
                    }
                } while (cursor.moveToNext() && !DemoApp.ActivityIsStopping)
            }
            mediaFiles
        } catch (e: SQLiteException) {
            ArrayList()
        } finally {
            mediaCursor?.close()
        }
    }
}
