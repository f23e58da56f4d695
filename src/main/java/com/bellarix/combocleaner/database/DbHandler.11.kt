package com.bellarix.combocleaner.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.entities.MediaFile

class DbHandler(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(context, name, factory, version) {

    fun getSimilarMedias(progressCallback: (Long, Long) -> Unit): List<MediaFile> {
        // Total number of grouped media, used as the progress maximum
        val countQuery = QueryData("Media", arrayOf("count()"), "sim_media_group_id > 0")
        val countRes = ArrayList<Long>()
        try {
            val countCursor = if (countQuery.query == "") {
                readableDatabase.query(
                    countQuery.table, countQuery.columns, countQuery.selection, countQuery.selectionArgs,
                    countQuery.groupBy, "", countQuery.orderBy, countQuery.limit
                )
            } else {
                readableDatabase.rawQuery(countQuery.query, countQuery.selectionArgs)
            }
            countCursor.use { cursor ->
                if (cursor.moveToFirst()) do {
                    val value: Long? = try {
                        cursor.getLong(0)
                    } catch (e: Exception) {
                        null
                    }
                    value?.let { countRes.add(it) }
                } while (cursor.moveToNext() && !DemoApp.ActivityIsStopping)
            }
        } catch (e: SQLiteException) {
            countRes.clear()
        }
        // When no count row was read, either after a SQLiteException or because the value failed
        // to parse, the maximum falls back to 1 rather than 0, so the progress maximum is never
        // zero.
        val count = if (countRes.count() > 0) countRes.last() else 1L
        progressCallback(0L, count)

        val query = QueryData("Media", selection = "sim_media_group_id > 0")
        val filesList = ArrayList<MediaFile>()
        try {
            val filesCursor = if (query.query == "") {
                readableDatabase.query(
                    query.table, query.columns, query.selection, query.selectionArgs,
                    query.groupBy, "", query.orderBy, query.limit
                )
            } else {
                readableDatabase.rawQuery(query.query, query.selectionArgs)
            }
            filesCursor.use { cursor ->
                if (cursor.moveToFirst()) do {
                    val file: MediaFile? = try {
                        CursorConverter.toMediaFile(cursor)
                    } catch (e: Exception) {
                        null
                    }
                    file?.let {
                        filesList.add(it)
                        progressCallback(filesList.count().toLong(), count)
                    }
                } while (cursor.moveToNext() && !DemoApp.ActivityIsStopping)
            }
        } catch (e: SQLiteException) {
            // A database error drops any files already read and returns an empty list.
            return ArrayList()
        }

        return filesList
    }

    fun log(tag: String, msg: String) {
        val values = ContentValues().apply {
            put("tag", tag)
            put("msg", msg)
            // The date is stored in whole seconds, for example 12345 ms becomes 12.
            put("date", System.currentTimeMillis() / 1000)
        }

        writableDatabase.insert("Logs", null, values)
    }

}
