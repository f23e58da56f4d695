package com.bellarix.combocleaner.database

import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.stations.license.ActivationResponse

class DbHandler : SQLiteOpenHelper {

    fun getLicense(): ActivationResponse {
        val queryData = QueryData("Lic")
        var cursor: Cursor? = null
        var list = ArrayList<ActivationResponse>()
        try {
            // A blank query string means a table query is built from the parts; any other string
            // runs as raw SQL with the same arguments.
            cursor = if (queryData.query == "") {
                readableDatabase.query(
                    queryData.table, queryData.columns, queryData.selection,
                    queryData.selectionArgs, queryData.groupBy, "", queryData.orderBy,
                    queryData.limit
                )
            } else {
                readableDatabase.rawQuery(queryData.query, queryData.selectionArgs)
            }
            val converter = CursorConverter
            list = ArrayList()
            // An empty cursor skips the loop, so the list stays empty.
            if (cursor.moveToFirst()) {
                do {
                    // Rows that fail to convert are skipped
                    val response: ActivationResponse? = try {
                        converter.toActivationResponse(cursor)
                    } catch (e: Exception) {
                        null
                    }
                    if (response != null) {
                        list.add(response)
                    }
                } while (cursor.moveToNext() && !DemoApp.ActivityIsStopping)
            }
        } catch (e: SQLiteException) {
            // A database error is treated like no rows, so callers get the default instead of an
            // exception.
            list = ArrayList()
        } finally {
            cursor?.close()
        }
        // Never returns null; only the first converted row is used.
        return list.firstOrNull() ?: ActivationResponse()
    }

    fun getMaliciousDomain(site: String): String? {
        // Finds a stored site that the given site ends with
        val queryData = QueryData("MaliciousSites", selection = "? LIKE '%' || site", selectionArgs = arrayOf(site))
        var cursor: Cursor? = null
        var list = ArrayList<String>()
        try {
            cursor = if (queryData.query == "") {
                readableDatabase.query(
                    queryData.table, queryData.columns, queryData.selection,
                    queryData.selectionArgs, queryData.groupBy, "", queryData.orderBy,
                    queryData.limit
                )
            } else {
                readableDatabase.rawQuery(queryData.query, queryData.selectionArgs)
            }
            list = ArrayList()
            if (cursor.moveToFirst()) {
                do {
                    val s: String? = try {
                        cursor.getString(0)
                    } catch (e: Exception) {
                        null
                    }
                    if (s != null) {
                        list.add(s)
                    }
                } while (cursor.moveToNext() && !DemoApp.ActivityIsStopping)
            }
        } catch (e: SQLiteException) {
            list = ArrayList()
        } finally {
            cursor?.close()
        }
        // Null when nothing matched, the query failed, or reading stopped early.
        return list.firstOrNull()
    }
}
