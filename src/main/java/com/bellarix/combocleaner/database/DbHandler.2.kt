package com.bellarix.combocleaner.database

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
import java.util.ArrayList

class DbHandler : SQLiteOpenHelper {
    private fun getMediaIdByPath(path: String): Long {
        val query = QueryData(
            "Media", arrayOf("id"),
            "  path = ?", arrayOf(path)
        )
        // Returns -1 when no row matches the path.
        return executeScalar(query, -1L)
    }

    private fun isSiteInDb(site: String): Boolean {
        val query = QueryData(
            "MaliciousSites",
            selection = "? = site", selectionArgs = arrayOf(site)
        )
        // No columns are given, so column 0 of the first matching row decides the result; a failed
        // or empty query counts as absent.
        return !executeScalar(query, "").isNullOrEmpty()
    }

    fun deleteLicense() {
        // The always-true clause removes every row.
        writableDatabase.delete("Lic", "1 = 1", emptyArray<String>())
    }

    fun deleteMediaFile(model: MediaFile, deleteFile: Boolean) {
        if (model.uri != null && !model.uiState.value.deleted && deleteFile) {
            try {
                val contentResolver = DemoApp.contentResolver()
                if (contentResolver != null) {
                    val fileUri = model.uri ?: return
                    contentResolver.delete(fileUri, null, null)
                }
            } catch (e: Exception) {
                // If the content delete throws, the model is marked deleted and its row and
                // similarity data stay in the database.
                model.setDeleted()
                return
            }
        }
        // A non-positive id means there is no stored row to remove.
        if (model.id <= 0L) return
        writableDatabase.delete(
            "Media", "id=?",
            arrayOf(model.id.toString())
        )
        deleteSimilar(model)
    }

    // Returns the first non-null value read from the query result, or defaultValue when there is none
    // or the query fails with an SQLiteException.
    private inline fun <reified T> executeScalar(queryData: QueryData, defaultValue: T): T {
        var cursor: Cursor? = null
        var list: List<T>
        try {
            // An empty raw query string selects the table-based query; anything else runs as raw
            // SQL with the same selection arguments.
            cursor = if (queryData.query == "") {
                readableDatabase.query(
                    queryData.table,
                    queryData.columns,
                    queryData.selection,
                    queryData.selectionArgs,
                    queryData.groupBy,
                    "",
                    queryData.orderBy,
                    queryData.limit
                )
            } else {
                readableDatabase.rawQuery(queryData.query, queryData.selectionArgs)
            }
            val converter = CursorConverter
            val rows = ArrayList<T>()
            if (cursor.moveToFirst()) {
                do {
                    // Rows that cannot be converted to T are skipped
                    val value: T? = try {
                        when (T::class) {
                            MediaFile::class -> converter.toMediaFile(cursor) as T
                            MediaSimFile::class -> converter.toMediaSimFile(cursor) as T
                            MediaForSimCheck::class -> converter.toMediaForSimCheck(cursor) as T
                            MediaSimilarity::class -> converter.toMediaSimilarity(cursor) as T
                            AppNotifications::class -> converter.toAppNotifications(cursor) as T
                            ActivationResponse::class -> converter.toActivationResponse(cursor) as T
                            AiChatConversation::class -> converter.toAiChatConversation(cursor) as T
                            AiChatTransaction::class -> converter.toAiChatTransaction(cursor) as T
                            // Scalar types read only column 0, so the query's first column must
                            // hold the wanted value.
                            Long::class, String::class -> when (T::class) {
                                Long::class -> cursor.getLong(0) as T
                                String::class -> cursor.getString(0) as T
                                else -> cursor.getString(0) as T
                            }
                            else -> null
                        }
                    } catch (e: Exception) {
                        null
                    }
                    if (value != null) {
                        rows.add(value)
                    }
                } while (cursor.moveToNext() && !DemoApp.ActivityIsStopping)
            }
            list = rows
        } catch (e: SQLiteException) {
            // Only SQLiteException is absorbed here; other exceptions still propagate after the
            // cursor is closed.
            list = ArrayList()
        } finally {
            cursor?.close()
        }
        // Only the first converted row is returned, so a scalar query yields its first non-null
        // value and an empty result gives defaultValue.
        return list.firstOrNull() ?: defaultValue
    }
}
