package com.bellarix.combocleaner.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.entities.MediaFile

class DbHandler(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(context, name, factory, version) {

    /**
     * Returns media with blur below blurBorder, lowest blur first, and reports progress as (done,
     * total) through progressCallback.
     */
    fun getBlurryMedia(
        blurBorder: Double,
        progressCallback: (Long, Long) -> Unit
    ): List<MediaFile> {
        // Count the blurry files first so progress can be reported against a total
        val data = QueryData(
            table = "Media",
            columns = listOf("count()").toTypedArray(),
            selection = "blur < ? AND blur > -0.1",
            selectionArgs = listOf(blurBorder.toString()).toTypedArray()
        )

        var values = arrayListOf<Long>()

        val cursor: Cursor? =
            try {
                when(data.query){
                    "" -> readableDatabase.query(
                        data.table, data.columns,
                        data.selection, data.selectionArgs,
                        data.groupBy, "",
                        data.orderBy, data.limit
                    )
                    else -> readableDatabase.rawQuery(data.query, data.selectionArgs)
                }
            } catch (e: SQLiteException) {
                null
            }

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        val value = try { cursor.getLong(0) } catch (e: Exception) { null }
                        if (value != null) {
                            values.add(value)
                        }
                    } while (cursor.moveToNext()
                        && !DemoApp.ActivityIsStopping
                    )
                }
            } catch (e: SQLiteException) {
                values = arrayListOf()
            } finally {
                cursor.close()
            }
        }

        // The count query yields one row, so this is that count. If the query failed or read
        // nothing, 1 is used so the total is never zero.
        val limitReadData = values.maxOrNull() ?: 1L

        progressCallback.invoke(0, limitReadData)

        // Same selection as the count query, so the row count should match the total reported at
        // zero.
        val data2 = QueryData(
            table = "Media",
            columns = listOf(
                "id", "path", "size", "modification_date", "date_added", "analyze_date", "blur",
                "brightness", "sim_media_group_id", "uri", "dir_path"
            ).toTypedArray(),
            selection = "blur < ? AND blur > -0.1",
            selectionArgs = listOf(blurBorder.toString()).toTypedArray(),
            orderBy = "blur"
        )

        var files = arrayListOf<MediaFile>()

        val mediaCursor: Cursor? =
            try {
                when(data2.query){
                    "" -> readableDatabase.query(
                        data2.table, data2.columns,
                        data2.selection, data2.selectionArgs,
                        data2.groupBy, "",
                        data2.orderBy, data2.limit
                    )
                    else -> readableDatabase.rawQuery(data2.query, data2.selectionArgs)
                }
            } catch (e: SQLiteException) {
                null
            }

        if (mediaCursor != null) {
            try {
                if (mediaCursor.moveToFirst()) {
                    // Stops early once the activity is stopping and returns the files read so far.
                    do {
                        val file = try { CursorConverter.toMediaFile(mediaCursor) } catch (e: Exception) { null }
                        if (file != null) {
                            files.add(file)
                            // Only converted rows advance progress, so rows that fail conversion
                            // leave the final count below the total.
                            progressCallback.invoke(files.size.toLong(), limitReadData)
                        }
                    } while (mediaCursor.moveToNext()
                        && !DemoApp.ActivityIsStopping
                    )
                }
            } catch (e: SQLiteException) {
                // An SQLite error mid-read discards every file already read, so the caller gets an
                // empty list, not a partial one.
                files = arrayListOf()
            } finally {
                mediaCursor.close()
            }
        }

        return files
    }

}
