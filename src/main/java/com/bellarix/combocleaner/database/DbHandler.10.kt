package com.bellarix.combocleaner.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.icu.text.DateFormat
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.entities.MediaFile
import java.util.ArrayList
import java.util.Date

class DbHandler(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(
        context,
        name,
        factory,
        version
    ) {
    fun getOldMedia(maxModificationDate: Long, progressCallback: (Long, Long) -> Unit): List<MediaFile> {
        val arguments = arrayOf(maxModificationDate.toString())
        val queryData = QueryData(
            "Media",
            arrayOf("count()"),
            "modification_date < ?  AND blur > -3.0 ",
            arguments
        )
        val items = ArrayList<Long>()
        var cursor: Cursor? = null
        try {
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
            if (cursor.moveToFirst()) {
                do {
                    // a row that cannot be read is skipped
                    val count = try {
                        cursor.getLong(0)
                    } catch (ignored: Exception) {
                        null
                    }
                    if (count != null) {
                        items.add(count)
                    }
                } while (cursor.moveToNext() && !DemoApp.ActivityIsStopping)
            }
        } catch (ignored: SQLiteException) {
            // a failed query or read yields no rows
            items.clear()
        } finally {
            cursor?.close()
        }
        // The total falls back to 1 when the count query fails or returns no row, so the callback
        // never gets a zero total.
        val totalMediaCount = items.firstOrNull() ?: 1L
        // update progress
        progressCallback(0, totalMediaCount)

        val orderBy = "modification_date"
        // This uses the same filter as the count query so the total matches these rows; oldest
        // modification first.
        val data = QueryData(
            "Media",
            selection = "modification_date < ?  AND blur > -3.0 ",
            selectionArgs = arrayOf(maxModificationDate.toString()),
            orderBy = orderBy
        )
        val result = ArrayList<MediaFile>()
        var tmpCursor: Cursor? = null
        try {
            tmpCursor = if (data.query == "") {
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
            if (tmpCursor.moveToFirst()) {
                do {
                    var mediaFile: MediaFile? = null
                    try {
                        mediaFile = CursorConverter.toMediaFile(tmpCursor)
                    } catch (ignored: Exception) {
                    }
                    if (mediaFile != null) {
                        result.add(mediaFile)
                        // Progress advances only for rows that convert, so the last reported value
                        // can stay below the total.
                        progressCallback(result.size.toLong(), totalMediaCount)
                    }
                } while (tmpCursor.moveToNext() && !DemoApp.ActivityIsStopping)
            }
        } catch (ignored: SQLiteException) {
            // a failed query or read yields no rows
            result.clear()
        } finally {
            tmpCursor?.close()
        }
        for (mediaFile in result) {
            val date = DateFormat.getDateInstance()
                .format(Date(mediaFile.modificationDate * 1000))
            // bytesString receives the formatted date in the default locale, not a size.
            mediaFile.bytesString = date
        }
        return result
    }

}
