package com.bellarix.combocleaner.database

import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.bellarix.combocleaner.DemoApp

class DbHandler : SQLiteOpenHelper {

    fun getMediaCountForSimilarityCheck(): Long {
        val data = QueryData(
            query = "SELECT count() FROM Media WHERE sim_media_group_id IS NULL AND blob IS NOT NULL",
        )

        var cursor: Cursor? = null
        var counts = ArrayList<Long>()
        try {
            // An empty query string selects the structured table/columns query; any other string
            // runs as raw SQL with selectionArgs.
            cursor = if (data.query == "") {
                readableDatabase.query(
                    data.table,
                    data.columns,
                    data.selection,
                    data.selectionArgs,
                    data.groupBy,
                    "",
                    data.orderBy,
                    data.limit
                )
            } else {
                readableDatabase.rawQuery(data.query, data.selectionArgs)
            }
            if (cursor.moveToFirst()) {
                // Rows that fail to parse are skipped; reading stops early when the activity is stopping
                do {
                    val count: Long? = try {
                        cursor.getLong(0)
                    } catch (e: Exception) {
                        null
                    }
                    if (count != null) {
                        counts.add(count)
                    }
                } while (cursor.moveToNext() && !DemoApp.ActivityIsStopping)
            }
        } catch (e: SQLiteException) {
            // A database error discards any values already read, so the caller gets 0.
            counts = ArrayList()
        } finally {
            cursor?.close()
        }

        // The count query yields a single row, so the last value read is the count; 0 is returned
        // when no row was read or the query failed.
        return counts.lastOrNull() ?: 0L
    }

    fun getMediaNewestDateAdded(): Long {
        // No raw query is set, so this goes through the table/columns branch.
        val data = QueryData(
            table = "Media",
            columns = arrayOf("MAX(date_added)"),
        )

        var cursor: Cursor? = null
        var dates = ArrayList<Long>()
        try {
            cursor = if (data.query == "") {
                readableDatabase.query(
                    data.table,
                    data.columns,
                    data.selection,
                    data.selectionArgs,
                    data.groupBy,
                    "",
                    data.orderBy,
                    data.limit
                )
            } else {
                readableDatabase.rawQuery(data.query, data.selectionArgs)
            }
            if (cursor.moveToFirst()) {
                // Rows that fail to parse are skipped; reading stops early when the activity is stopping
                do {
                    val date: Long? = try {
                        cursor.getLong(0)
                    } catch (e: Exception) {
                        null
                    }
                    if (date != null) {
                        dates.add(date)
                    }
                } while (cursor.moveToNext() && !DemoApp.ActivityIsStopping)
            }
        } catch (e: SQLiteException) {
            // A database error discards any values already read, so the caller gets 0.
            dates = ArrayList()
        } finally {
            cursor?.close()
        }

        // MAX yields a single row, so the last value read is the newest date_added; 0 is returned
        // when no row was read or the query failed.
        return dates.lastOrNull() ?: 0L
    }
}
