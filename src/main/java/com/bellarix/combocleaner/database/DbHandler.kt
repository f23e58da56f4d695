package com.bellarix.combocleaner.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.bellarix.combocleaner.Constants
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.entities.AppNotifications
import com.bellarix.combocleaner.entities.MediaFile
import com.bellarix.combocleaner.entities.SimilarMediaGroup
import com.bellarix.combocleaner.entities.aiChat.AiChatConversation
import com.bellarix.combocleaner.entities.aiChat.AiChatTransaction

/**
 * Single open helper per process, reached only through instance(), so every caller shares the same
 * connection pool.
 */
class DbHandler private constructor(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {

        private const val DATABASE_NAME = "ComboCleanerDatabase"
        /**
         * Raising this makes SQLiteOpenHelper run onUpgrade on existing installs the next time the
         * database is opened.
         */
        private const val DATABASE_VERSION = 41

        const val TABLE_MEDIA_NAME = "Media"
        const val KEY_MEDIA_ID = "id"
        const val KEY_MEDIA_DIR_PATH = "dir_path"
        const val KEY_MEDIA_PATH = "path"
        const val KEY_MEDIA_SIZE = "size"
        const val KEY_MEDIA_URI = "uri"
        const val KEY_MEDIA_BLOB = "blob"
        const val KEY_MEDIA_MODIFICATION_DATE = "modification_date"
        const val KEY_MEDIA_DATE_ADDED = "date_added"
        const val KEY_MEDIA_BLUR = "blur"
        const val KEY_MEDIA_BRIGHTNESS = "brightness"
        const val KEY_MEDIA_ANALYZE_DATE = "analyze_date"
        const val KEY_MEDIA_SIM_GROUP_ID = "sim_media_group_id"

        const val TABLE_LIC_NAME = "Lic"
        const val KEY_LIC_ID = "id"
        const val KEY_LIC_DATA = "data"

        const val TABLE_LOGS_NAME = "Logs"
        const val KEY_LOGS_ID = "id"
        const val KEY_LOGS_DATE = "date"
        const val KEY_LOGS_TAG = "tag"
        const val KEY_LOGS_MSG = "msg"

        const val TABLE_MALICIOUS_SITES_NAME = "MaliciousSites"
        const val KEY_MALICIOUS_SITES_SITE = "site"

        const val TABLE_SIMILAR_MEDIA_GROUP_NAME = "SimilarMediaGroup"
        const val KEY_SIMILAR_MEDIA_GROUP_ID = "id"
        const val KEY_SIMILAR_MEDIA_GROUP_DIR_PATH = "dir_path"

        const val TABLE_SIMILAR_MEDIA_NAME = "SimilarMedia"
        const val KEY_SIMILAR_MEDIA_ID = "id"
        const val KEY_SIMILAR_MEDIA_MEDIA01_ID = "media01_id"
        const val KEY_SIMILAR_MEDIA_MEDIA02_ID = "media02_id"
        const val KEY_SIMILAR_MEDIA_MARK = "mark"
        const val KEY_SIMILAR_MEDIA_ANALYZE_DATE = "analyze_date"

        const val TABLE_APP_NOTIFICATIONS_NAME = "AppNotifications"
        const val KEY_APP_NOTIFICATIONS_ID = "id"
        const val KEY_APP_NOTIFICATIONS_COUNT = "count"
        const val KEY_APP_NOTIFICATIONS_APP = "app"
        const val KEY_APP_NOTIFICATIONS_DISABLED = "disabled"
        const val KEY_APP_NOTIFICATIONS_STOPPED_COUNT = "stopped_count"

        const val TABLE_AI_CHAT_NAME = "aiChat"
        const val KEY_AI_CHAT_ID = "id"
        const val KEY_AI_CHAT_TITLE = "title"
        const val KEY_AI_CHAT_CHAT_ID = "chatId"

        const val TABLE_AI_CHAT_TRANSACTION_NAME = "aiChatTransaction"
        const val KEY_AI_CHAT_TRANSACTION_ID = "id"
        const val KEY_AI_CHAT_TRANSACTION_DATE = "date"
        const val KEY_AI_CHAT_TRANSACTION_CONVERSATION_ID = "conversationId"
        const val KEY_AI_CHAT_TRANSACTION_QUESTION = "question"
        const val KEY_AI_CHAT_TRANSACTION_IMAGE = "image"
        const val KEY_AI_CHAT_TRANSACTION_ANSWER = "answer"

        const val INDEX_MEDIA_PATH = "idx_media_path"
        const val INDEX_MEDIA_DIR_PATH = "idx_media_dir_path"
        const val INDEX_MEDIA_SIZE = "idx_media_size"
        const val INDEX_MEDIA_MODIFICATION_DATE = "idx_media_modification_date"
        const val INDEX_MEDIA_DATE_ADDED = "idx_media_date_added"
        const val INDEX_SIMILAR_MEDIA_GROUP_ID = "idx_similar_media_group_id"
        const val INDEX_SIMILAR_MEDIA_MEDIA_ID = "idx_similar_media_media_id"
        const val INDEX_SIMILAR_MEDIA_MEDIA01_ID = "idx_similar_media_media01_id"
        const val INDEX_SIMILAR_MEDIA_MEDIA02_ID = "idx_similar_media_media02_id"
        const val INDEX_SIMILAR_MEDIA_MARK = "idx_similar_media_mark"
        const val INDEX_SIMILAR_MEDIA_ANALYZE_DATE = "idx_similar_media_analyze_date"
        const val INDEX_MALICIOUS_SITES_SITE = "idx_malicious_sites_site"
        const val INDEX_APP_NOTIFICATIONS_APP = "idx_app_notifications_app"
        const val INDEX_AI_CHAT_TRANSACTION_CONVERSATION_ID = "idx_aiChatTransaction_conversationId"

        private var instance: DbHandler? = null

        @JvmStatic
        fun instance(
            context: Context,
        ): DbHandler? {
            // Any failure while constructing the helper is swallowed and reported as null, so
            // callers must handle a null handler.
            return try {
                if (instance == null) {
                    instance = DbHandler(context)
                    // Seeding happens only in the branch that creates the instance, so it runs
                    // once per process and not on every lookup.
                    if (Constants.isDebug()) {
                        // debug builds get a few sites marked as malicious for testing
                        instance?.saveMaliciousSite("pushalert.co")
                        instance?.saveMaliciousSite("personal-site.example")
                        instance?.saveMaliciousSite("vendor-site.example")
                    }
                }
                instance
            } catch (e: Exception) {
                null
            }
        }

    }

    fun save(model: AppNotifications) {
        val values = ContentValues()
        values.put(KEY_APP_NOTIFICATIONS_COUNT, model.notificationsCount)
        values.put(KEY_APP_NOTIFICATIONS_APP, model.packageName)
        values.put(KEY_APP_NOTIFICATIONS_DISABLED, if (model.disabled) 1 else 0)
        values.put(KEY_APP_NOTIFICATIONS_STOPPED_COUNT, model.stoppedNotificationsCount)
        // An id above zero means the row already exists and is updated in place; zero or negative
        // inserts a new row. SQLiteDatabase.insert returns -1 on failure, so a failed insert
        // leaves a negative id and the next save tries to insert again.
        if (model.id > 0) {
            var db = this.writableDatabase
            db.update(TABLE_APP_NOTIFICATIONS_NAME, values, "$KEY_APP_NOTIFICATIONS_ID=?", arrayOf(model.id.toString()))
        } else {
            var db = this.writableDatabase
            model.id = db.insert(TABLE_APP_NOTIFICATIONS_NAME, null, values)
        }
    }

    fun save(group: SimilarMediaGroup) {
        val values = ContentValues()
        values.put(KEY_SIMILAR_MEDIA_GROUP_DIR_PATH, group.dirPath)

        // A null id is treated like zero, so a group that was never saved is inserted.
        if ((group.id ?: 0L) > 0L) {
            var db = this.writableDatabase
            db.update(TABLE_SIMILAR_MEDIA_GROUP_NAME, values, "$KEY_SIMILAR_MEDIA_GROUP_ID=?", arrayOf(group.id.toString()))
        } else {
            var db = this.writableDatabase
            group.id = db.insert(TABLE_SIMILAR_MEDIA_GROUP_NAME, null, values)
        }
    }

    fun save(model: AiChatConversation) {
        try {
            val values = ContentValues()
            values.put(KEY_AI_CHAT_TITLE, model.title)
            values.put(KEY_AI_CHAT_CHAT_ID, model.chatId)

            // The conversation row is written first so its id is known before the transactions are
            // stamped with it.
            if (model.id > 0) {
                var db = this.writableDatabase
                db.update(TABLE_AI_CHAT_NAME, values, "$KEY_AI_CHAT_ID=?", arrayOf(model.id.toString()))
            } else {
                var db = this.writableDatabase
                model.id = db.insert(TABLE_AI_CHAT_NAME, null, values)
            }

            // Each transaction is re-pointed at this conversation id before saving, so
            // transactions built before the first insert still get the right owner.
            model.uiState.value.transactions.forEach { transaction ->
                transaction.conversationId = model.id
                save(transaction)
            }

        } catch (e: Exception) {}
    }

    private fun save(aiChatTransaction: AiChatTransaction) {
        try {
            val values = ContentValues()
            values.put(KEY_AI_CHAT_TRANSACTION_DATE, aiChatTransaction.date)
            values.put(KEY_AI_CHAT_TRANSACTION_CONVERSATION_ID, aiChatTransaction.conversationId)
            values.put(KEY_AI_CHAT_TRANSACTION_QUESTION, aiChatTransaction.question)
            values.put(KEY_AI_CHAT_TRANSACTION_IMAGE, aiChatTransaction.imageBase64)
            values.put(KEY_AI_CHAT_TRANSACTION_ANSWER, aiChatTransaction.answer)

            if (aiChatTransaction.id > 0) {
                var db = this.writableDatabase
                db.update(TABLE_AI_CHAT_TRANSACTION_NAME, values, "$KEY_AI_CHAT_TRANSACTION_ID=?", arrayOf(aiChatTransaction.id.toString()))
            } else {
                var db = this.writableDatabase
                aiChatTransaction.id = db.insert(TABLE_AI_CHAT_TRANSACTION_NAME, null, values)
            }
        } catch (e: Exception) {}
    }

    private fun deleteAiChat(chat: AiChatConversation) {
        // A conversation that was never inserted has no rows to remove.
        if (chat.id <= 0) return
        val db = this.writableDatabase
        db.delete(TABLE_AI_CHAT_NAME, "$KEY_AI_CHAT_ID=?", arrayOf(chat.id.toString()))
        // Transactions are matched by conversation id, so removing the conversation row alone
        // would leave them behind.
        db.delete(TABLE_AI_CHAT_TRANSACTION_NAME, "$KEY_AI_CHAT_TRANSACTION_CONVERSATION_ID=?", arrayOf(chat.id.toString()))
    }

    private fun deleteSimilar(
        file: MediaFile
    ) {
        val db = this.writableDatabase
        // A file can sit in either column of a similar pair, so both columns are cleared.
        db.delete(TABLE_SIMILAR_MEDIA_NAME, "$KEY_SIMILAR_MEDIA_MEDIA01_ID=?", arrayOf(file.id.toString()))
        db.delete(TABLE_SIMILAR_MEDIA_NAME, "$KEY_SIMILAR_MEDIA_MEDIA02_ID=?", arrayOf(file.id.toString()))
    }

    /**
     * Reified T lets CursorConverter build objects of the caller's type; process sees each item
     * with the cursor still on its row, before the item is added.
     */
    private inline fun <reified T> execQuery(
        data: QueryData,
        process: (T, Cursor) -> Unit = { _, _ -> }
    ): MutableList<T> {
        var list = mutableListOf<T>()
        var cursor: Cursor? = null
        try {
            val db = this.readableDatabase
            // An empty query string selects the structured query built from table, columns and
            // selection; otherwise the raw SQL is used with the same selection args.
            if (data.query == "") {
                cursor = db.query(
                    data.table, data.columns, data.selection, data.selectionArgs, data.groupBy, "", data.orderBy, data.limit
                )
            } else {
                cursor = db.rawQuery(data.query, data.selectionArgs)
            }
            val converter = CursorConverter
            if (cursor.moveToFirst()) {
                do {
                    try {
                        // get each parameter and create object
                        val item = converter.toObject<T>(cursor)
                        process(item, cursor)
                        list.add(item)
                    } catch (e: Exception) {}
                } while (cursor.moveToNext() && !DemoApp.ActivityIsStopping)
            }
        } catch (e: SQLiteException) {
            // On a database error the caller gets an empty list rather than partial results.
            list = mutableListOf()
        } finally {
            // The cursor is closed even when the read fails or stops early.
            cursor?.close()
        }
        return list
    }

    private inline fun <reified T> execQuerySingle(
        data: QueryData,
        def: T
    ): T {
        var cursor: Cursor? = null
        var list = mutableListOf<T>()
        try {
            val db = this.readableDatabase
            if (data.query == "") {
                cursor = db.query(
                    data.table, data.columns, data.selection, data.selectionArgs, data.groupBy, "", data.orderBy, data.limit
                )
            } else {
                cursor = db.rawQuery(data.query, data.selectionArgs)
            }

            val converter = CursorConverter
            if (cursor.moveToFirst()) {
                do {
                    try {
                        // get each parameter and create object
                        list.add(converter.toObject<T>(cursor))
                    } catch (e: Exception) {}
                } while (cursor.moveToNext() && !DemoApp.ActivityIsStopping)
            }
        } catch (e: SQLiteException) {
            list = mutableListOf()
        } finally {
            cursor?.close()
        }
        // The result is the first row that converted, or def when no row matched, every row failed
        // to convert, or the query threw.
        return list.firstOrNull() ?: def
    }

}
