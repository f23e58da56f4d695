package com.bellarix.combocleaner.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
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

class DbHandler internal constructor(
    context: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int
) : SQLiteOpenHelper(context, name, factory, version) {

    // Loads all AI chat conversations, attaches their transactions and deletes
    // conversations whose latest transaction is at least seven days old.
    fun getAiChatConversations(): List<AiChatConversation> {
        val convertor = CursorConverter
        var queryData = QueryData("aiChat")
        val conversations = ArrayList<AiChatConversation>()

        // Query all conversations
        run {
            val cursor: Cursor? = try {
                // An empty query string selects the table query built from the QueryData fields.
                // Any other value is run as raw SQL.
                if (queryData.query == "") readableDatabase.query(
                    queryData.table,
                    queryData.columns,
                    queryData.selection,
                    queryData.selectionArgs,
                    queryData.groupBy,
                    "",
                    queryData.orderBy,
                    queryData.limit
                ) else readableDatabase.rawQuery(queryData.query, queryData.selectionArgs)
            } catch (e: SQLiteException) {
                // If the query fails, the cursor is null and no conversations are loaded.
                null
            }

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            var c: AiChatConversation? = null
                            try {
                                val cls: KClass<*> = AiChatConversation::class
                                // cls is fixed to AiChatConversation, so only the
                                // toAiChatConversation branch is taken. The other branches never
                                // run in this loop.
                                c = when {
                                    cls == MediaFile::class -> convertor.toMediaFile(cursor) as AiChatConversation
                                    cls == MediaSimFile::class -> convertor.toMediaSimFile(cursor) as AiChatConversation
                                    cls == MediaForSimCheck::class -> convertor.toMediaForSimCheck(cursor) as AiChatConversation
                                    cls == MediaSimilarity::class -> convertor.toMediaSimilarity(cursor) as AiChatConversation
                                    cls == AppNotifications::class -> convertor.toAppNotifications(cursor) as AiChatConversation
                                    cls == ActivationResponse::class -> convertor.toActivationResponse(cursor) as AiChatConversation
                                    cls == AiChatConversation::class -> convertor.toAiChatConversation(cursor)
                                    cls == AiChatTransaction::class -> convertor.toAiChatTransaction(cursor) as AiChatConversation
                                    cls == Long::class || cls == String::class -> when (cls) {
                                        Long::class -> cursor.getLong(0) as AiChatConversation
                                        else -> cursor.getString(0) as AiChatConversation
                                    }
                                    else -> null
                                }
                            } catch (e: java.lang.Exception) {
                                // Rows that cannot be converted are skipped
                            }

                            if (c != null) {
                                conversations.add(c)
                            }
                        } while (cursor.moveToNext() && !DemoApp.ActivityIsStopping)
                    }
                } catch (e: SQLiteException) {
                    // A failure while reading rows empties the list instead of returning a partial
                    // set.
                    conversations.clear()
                } finally {
                    // The cursor is closed on every path, including after a read failure.
                    cursor.close()
                }
            }
        }

        // Query transactions
        queryData = QueryData("aiChatTransaction")
        val transactions = ArrayList<AiChatTransaction>()
        val cursor: Cursor? = try {
            if (queryData.query == "") readableDatabase.query(
                queryData.table,
                queryData.columns,
                queryData.selection,
                queryData.selectionArgs,
                queryData.groupBy,
                "",
                queryData.orderBy,
                queryData.limit
            ) else readableDatabase.rawQuery(queryData.query, queryData.selectionArgs)
        } catch (e: SQLiteException) {
            // If the query fails, the cursor is null and no transactions are loaded.
            null
        }

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        var t: AiChatTransaction? = null
                        try {
                            val cls: KClass<*> = AiChatTransaction::class
                            // cls is fixed to AiChatTransaction, so only the toAiChatTransaction
                            // branch is taken.
                            t = when {
                                cls == MediaFile::class -> convertor.toMediaFile(cursor) as AiChatTransaction
                                cls == MediaSimFile::class -> convertor.toMediaSimFile(cursor) as AiChatTransaction
                                cls == MediaForSimCheck::class -> convertor.toMediaForSimCheck(cursor) as AiChatTransaction
                                cls == MediaSimilarity::class -> convertor.toMediaSimilarity(cursor) as AiChatTransaction
                                cls == AppNotifications::class -> convertor.toAppNotifications(cursor) as AiChatTransaction
                                cls == ActivationResponse::class -> convertor.toActivationResponse(cursor) as AiChatTransaction
                                cls == AiChatConversation::class -> convertor.toAiChatConversation(cursor) as AiChatTransaction
                                cls == AiChatTransaction::class -> convertor.toAiChatTransaction(cursor)
                                cls == Long::class || cls == String::class -> when (cls) {
                                    Long::class -> cursor.getLong(0) as AiChatTransaction
                                    else -> cursor.getString(0) as AiChatTransaction
                                }
                                else -> null
                            }
                        } catch (e: java.lang.Exception) {
                            // Rows that cannot be converted are skipped
                        }

                        if (t != null) {
                            transactions.add(t)
                        }
                    } while (cursor.moveToNext() && !DemoApp.ActivityIsStopping)
                }
            } catch (e: SQLiteException) {
                // A failure while reading rows empties the transaction list instead of returning a
                // partial set.
                transactions.clear()
            } finally {
                // The cursor is closed on every path, including after a read failure.
                cursor.close()
            }
        }

        // Group transactions by conversation id
        val transactionMap = HashMap<Long?, ArrayList<AiChatTransaction>>()
        for (t in transactions) {
            val transactionsForConversationId =
                transactionMap.getOrPut(t.conversationId?.toLong()) { ArrayList<AiChatTransaction>() }
            transactionsForConversationId.add(t)
        }

        // put transactions in conversations and find the latest transaction dates for conversations
        for (conversation in conversations) {
            val list = transactionMap[conversation.id]
            if (list != null) {
                for (t in list) {
                    conversation.addTransaction(t)
                }
            }

            // With no transactions the date falls back to 0, so currentDate - 0 is far above
            // 604800 and that conversation is always deleted below. maxBy never sees an empty
            // list, because each map entry is created together with its first transaction.
            val maxDate = list?.maxBy { t -> t.date }?.date ?: 0
            conversation.date = maxDate
        }

        // Get current time
        val currentDate = System.currentTimeMillis() / 1000

        // Seven days in seconds
        val sevenDays = 7 * 86400

        // Delete conversations with last transaction older than 7 days
        val conversationsToDelete = ArrayList<AiChatConversation>()
        for (conversation in conversations) {
            // Both sides are in seconds, so transaction dates are read as epoch seconds. For
            // example, a latest date exactly 604800 seconds before now counts as expired, because
            // the test is >= and not >.
            if (currentDate - conversation.date >= sevenDays) {
                conversationsToDelete.add(conversation)
            }
        }

        // Deletion runs over a separate list, so the conversations list is not changed while it is
        // being iterated.
        for (conversation in conversationsToDelete) {
            deleteAiChat(conversation)
        }

        return conversations
    }
}
