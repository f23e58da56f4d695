package com.bellarix.combocleaner.database

import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.entities.AppNotifications
import java.util.ArrayList

class DbHandler : SQLiteOpenHelper {

    fun getAppNotificationsList(): List<AppNotifications> {
        val queryData = QueryData("AppNotifications", orderBy = "count DESC")
        var cursor: Cursor? = null
        try {
            // A non-empty raw query overrides the table, selection and ordering fields.
            cursor = if (queryData.query != "") {
                this.readableDatabase
                    .rawQuery(queryData.query, queryData.selectionArgs)
            } else {
                this.readableDatabase
                    .query(
                        queryData.table,
                        queryData.columns,
                        queryData.selection,
                        queryData.selectionArgs,
                        queryData.groupBy,
                        "",
                        queryData.orderBy,
                        queryData.limit
                    )
            }

            val converter = CursorConverter
            val dataList: MutableList<AppNotifications> = ArrayList<AppNotifications>()
            if (cursor.moveToFirst()) {
                // Reading stops after the current row once DemoApp.ActivityIsStopping is set, so
                // callers may receive a partial list.
                do {
                    // Rows that fail to convert are skipped
                    val item: AppNotifications? = try {
                        converter.toAppNotifications(cursor) as AppNotifications
                    } catch (e: Exception) {
                        null
                    }
                    if (item != null) {
                        dataList.add(item)
                    }
                } while (cursor.moveToNext() && !DemoApp.ActivityIsStopping)
            }
            return dataList
        } catch (e: SQLiteException) {
            return ArrayList<AppNotifications>()
        } finally {
            // Runs on every exit, including partial and error returns, so the cursor is always
            // released.
            cursor?.close()
        }
    }

}
