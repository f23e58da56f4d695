/*
 * Keeps the app's one SQLite database: creates its tables, rebuilds them on a version change, and
 * stores media analysis rows, similar-media groups and pairs, notification counts, a site list,
 * licence data, logs and AI chats. Callers share one helper from the synchronized instance(). Most
 * reads run a QueryData as a structured or raw query, convert rows through CursorConverter, skip
 * rows that fail, stop once DemoApp.ActivityIsStopping is set and fall back to an empty or default
 * result on SQLiteException. Saves update by positive id, else insert and store the new row id.
 * openDb, closeDb and interactWithDB share one counted handle whose transaction spans calls until
 * commit or rollback.
 */
package com.bellarix.combocleaner.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.icu.text.DateFormat
import com.bellarix.combocleaner.Constants
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.entities.AppNotifications
import com.bellarix.combocleaner.entities.MediaFile
import com.bellarix.combocleaner.entities.MediaForSimCheck
import com.bellarix.combocleaner.entities.MediaSimFile
import com.bellarix.combocleaner.entities.MediaSimilarity
import com.bellarix.combocleaner.entities.SimilarMediaGroup
import com.bellarix.combocleaner.entities.aiChat.AiChatConversation
import com.bellarix.combocleaner.entities.aiChat.AiChatTransaction
import com.bellarix.combocleaner.stations.license.ActivationResponse
import com.bellarix.combocleaner.utils.MatSerializer
import java.io.IOException
import java.util.Date
import kotlin.reflect.KClass

/**
 * The constructor is private, so instance() is the only way to get a helper, and every caller
 * shares it along with the state fields further down (openCounter, mSqlDatabase,
 * transactionOpened). SQLiteOpenHelper opens the database file lazily, on the first
 * readableDatabase or writableDatabase access, not when this object is built.
 */
class DbHandler private constructor(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {

        private const val DATABASE_NAME = "ComboCleanerDatabase"
        /**
         * Raising this number makes SQLiteOpenHelper run onUpgrade the next time the database is
         * opened, and onUpgrade drops and recreates every table. Raising it therefore discards all
         * stored rows except, in the one case onUpgrade handles, the licence.
         */
        private const val DATABASE_VERSION = 41

        /**
         * These names must match the literal SQL in onCreate. Several methods, such as
         * saveMediaFile, saveLicense and most getters, spell table and column names as string
         * literals instead. Renaming a column means changing the constant, the CREATE statement
         * and every literal together.
         */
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

        /**
         * onUpgrade drops each index by literal name with IF EXISTS. Some names, such as the
         * media02_id, group_id and media_id ones, are never created by onCreate, so dropping them
         * is a no-op.
         */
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

        /**
         * Set once inside the synchronized instance() and never reset. The Context given on the
         * first successful call is the one the helper is built with, and later calls ignore their
         * context argument.
         */
        private var instance: DbHandler? = null

        @JvmStatic
        @Synchronized
        fun instance(
            context: Context,
        ): DbHandler? {
            // Any exception during construction or seeding returns null instead of propagating, so
            // callers must handle a null helper. If construction succeeded but seeding threw,
            // instance is already assigned and the next call returns it.
            return try {
                if (instance == null) {
                    instance = DbHandler(context)
                    // Seeding runs only on the first creation. saveMaliciousSite checks for an
                    // existing row first, so restarting a debug build adds no duplicates. Seeding
                    // also opens the database, so in debug builds the first call already creates
                    // or upgrades the schema.
                    if (Constants.isDebug) {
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

    /**
     * Upsert keyed on the model's id. A positive id updates that row. Otherwise the row is
     * inserted and the new row id is written back to model.id; SQLiteDatabase.insert returns -1
     * instead of throwing on failure. For example, inserting a package name the unique app index
     * already holds leaves id at -1. disabled is stored as 1 or 0 because SQLite has no boolean
     * type.
     */
    fun save(model: AppNotifications) {
        val values = ContentValues()
        values.put(KEY_APP_NOTIFICATIONS_COUNT, model.notificationsCount)
        values.put(KEY_APP_NOTIFICATIONS_APP, model.packageName)
        values.put(KEY_APP_NOTIFICATIONS_DISABLED, if (model.disabled) 1 else 0)
        values.put(KEY_APP_NOTIFICATIONS_STOPPED_COUNT, model.stoppedNotificationsCount)
        if (model.id > 0) {
            var db = this.writableDatabase
            db.update(TABLE_APP_NOTIFICATIONS_NAME, values, "$KEY_APP_NOTIFICATIONS_ID=?", arrayOf(model.id.toString()))
        } else {
            var db = this.writableDatabase
            model.id = db.insert(TABLE_APP_NOTIFICATIONS_NAME, null, values)
        }
    }

    /**
     * group.id may be null. Null and non-positive ids both take the insert path, which assigns the
     * new row id, or -1 on failure. Only dir_path is stored here; which media belong to a group is
     * recorded in Media.sim_media_group_id.
     */
    fun save(group: SimilarMediaGroup) {
        val values = ContentValues()
        values.put(KEY_SIMILAR_MEDIA_GROUP_DIR_PATH, group.dirPath)

        if ((group.id ?: 0L) > 0L) {
            var db = this.writableDatabase
            db.update(TABLE_SIMILAR_MEDIA_GROUP_NAME, values, "$KEY_SIMILAR_MEDIA_GROUP_ID=?", arrayOf(group.id.toString()))
        } else {
            var db = this.writableDatabase
            group.id = db.insert(TABLE_SIMILAR_MEDIA_GROUP_NAME, null, values)
        }
    }

    /**
     * The conversation row is written first so that model.id holds a real row id before each
     * transaction is stamped with it. getAiChatConversations later matches transactions to
     * conversations by that value. An exception here ends the method without reporting. Each
     * transaction save catches its own exceptions, so one failing transaction does not stop the
     * rest.
     */
    fun save(model: AiChatConversation) {
        try {
            val values = ContentValues()
            values.put(KEY_AI_CHAT_TITLE, model.title)
            values.put(KEY_AI_CHAT_CHAT_ID, model.chatId)

            if (model.id > 0) {
                var db = this.writableDatabase
                db.update(TABLE_AI_CHAT_NAME, values, "$KEY_AI_CHAT_ID=?", arrayOf(model.id.toString()))
            } else {
                var db = this.writableDatabase
                model.id = db.insert(TABLE_AI_CHAT_NAME, null, values)
            }

            // Every transaction in the current UI state is saved, new or not. Saving a
            // conversation again therefore rewrites existing transactions by their ids instead of
            // inserting copies.
            model.uiState.value.transactions.forEach { transaction ->
                transaction.conversationId = model.id
                save(transaction)
            }

        } catch (e: Exception) {}
    }

    /**
     * Same id-based upsert as the other saves. conversationId must already have been set by
     * save(AiChatConversation), its only caller in this class. Every column except id is NOT NULL,
     * so a null field makes the insert fail, which insert reports as -1 rather than as an
     * exception.
     */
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

    /**
     * A non-positive id means the conversation was never stored, so there is nothing to delete.
     * Its transactions are removed by conversationId in a second statement because the schema
     * declares no cascading foreign key.
     */
    private fun deleteAiChat(chat: AiChatConversation) {
        if (chat.id <= 0) return
        val db = this.writableDatabase
        db.delete(TABLE_AI_CHAT_NAME, "$KEY_AI_CHAT_ID=?", arrayOf(chat.id.toString()))
        db.delete(TABLE_AI_CHAT_TRANSACTION_NAME, "$KEY_AI_CHAT_TRANSACTION_CONVERSATION_ID=?", arrayOf(chat.id.toString()))
    }

    /**
     * A similarity pair can reference a file from either side. Rows are deleted once where the
     * file is media01 and again where it is media02, so afterwards no SimilarMedia row refers to
     * this id.
     */
    private fun deleteSimilar(
        file: MediaFile
    ) {
        val db = this.writableDatabase
        db.delete(TABLE_SIMILAR_MEDIA_NAME, "$KEY_SIMILAR_MEDIA_MEDIA01_ID=?", arrayOf(file.id.toString()))
        db.delete(TABLE_SIMILAR_MEDIA_NAME, "$KEY_SIMILAR_MEDIA_MEDIA02_ID=?", arrayOf(file.id.toString()))
    }

    /**
     * An empty data.query runs a structured query built from the other QueryData fields; anything
     * else runs as raw SQL with selectionArgs. Each row goes through CursorConverter.toModel.
     * process then receives the item with the cursor still on that row, so it can read extra
     * columns before the item is added. A null or throwing conversion skips the row. An
     * SQLiteException discards everything read and returns an empty list. Other exceptions
     * propagate after the cursor is closed.
     */
    private inline fun <reified T> execQuery(
        data: QueryData,
        process: (T, Cursor) -> Unit = { _, _ -> }
    ): MutableList<T> {
        var list = mutableListOf<T>()
        var cursor: Cursor? = null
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
                // The loop condition also checks DemoApp.ActivityIsStopping after every row. A
                // stop request therefore returns the rows read so far, not an error.
                do {
                    try {
                        // get each parameter and create object
                        val item = converter.toModel<T>(cursor)!!
                        process(item, cursor)
                        list.add(item)
                    } catch (e: Exception) {}
                } while (cursor.moveToNext() && !DemoApp.ActivityIsStopping)
            }
        } catch (e: SQLiteException) {
            list = mutableListOf()
        } finally {
            cursor?.close()
        }
        return list
    }

    /**
     * Reads like execQuery, but only the first converted row is kept. The remaining rows are still
     * read and converted unless data.limit is set, for example to "1". def is returned when
     * nothing converts or an SQLiteException occurs.
     */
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
                        list.add(converter.toModel<T>(cursor)!!)
                    } catch (e: Exception) {}
                } while (cursor.moveToNext() && !DemoApp.ActivityIsStopping)
            }
        } catch (e: SQLiteException) {
            list = mutableListOf()
        } finally {
            cursor?.close()
        }
        // firstOrNull means an empty result never throws; def comes back instead.
        return list.firstOrNull() ?: def
    }


    /**
     * The CREATE statements have no IF NOT EXISTS, so this must only run on an empty schema: on
     * first creation, or after onUpgrade has dropped every table. A leftover table makes execSQL
     * throw. SQLiteOpenHelper runs the first-creation call inside a transaction, so a failure
     * there rolls the whole schema back.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(
            "CREATE TABLE Media(id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                    "path TEXT NOT NULL, "+
                    "dir_path TEXT NOT NULL, "+
                    "modification_date INTEGER NOT NULL, "+
                    "date_added INTEGER NOT NULL, "+
                    "analyze_date INTEGER, "+
                    "blur REAL, "+
                    "brightness REAL, "+
                    "sim_media_group_id INTEGER, "+
                    "uri TEXT, "+
                    "size INTEGER, "+
                    "blob BLOB "+
                    ")"
        )
        // The unique path index makes a second insert of the same path fail. saveMediaFile relies
        // on that failure to switch to updating the existing row.
        db?.execSQL("CREATE UNIQUE INDEX idx_media_path ON Media (path);")
        db?.execSQL("CREATE INDEX idx_media_dir_path ON Media (dir_path);")
        db?.execSQL("CREATE INDEX idx_media_size ON Media (size);")
        db?.execSQL("CREATE INDEX idx_media_modification_date ON Media (modification_date);")
        db?.execSQL("CREATE INDEX idx_media_date_added ON Media (date_added);")
        // Group rows carry only an id and dir_path. Media.sim_media_group_id points at them, and
        // getSimilarMedias treats any value above 0 as grouped.
        db?.execSQL(
            "CREATE TABLE SimilarMediaGroup(id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                    "dir_path TEXT NOT NULL "+
                    ")"
        )
        // Each row records one compared pair of Media ids with its mark and analysis time. Nothing
        // in the schema ties these ids to Media, so deleteMediaFile removes the pairs itself
        // through deleteSimilar.
        db?.execSQL(
            "CREATE TABLE SimilarMedia(id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                    "media01_id INTEGER NOT NULL, "+
                    "media02_id INTEGER NOT NULL, "+
                    "mark REAL, "+
                    "analyze_date INTEGER "+
                    ")"
        )
        // Despite its name, this index covers both pair columns, with media01_id leading.
        db?.execSQL("CREATE INDEX idx_similar_media_media01_id ON SimilarMedia (media01_id,media02_id);")
        db?.execSQL("CREATE INDEX idx_similar_media_analyze_date ON SimilarMedia (analyze_date);")
        db?.execSQL("CREATE INDEX idx_similar_media_mark ON SimilarMedia (mark);")
        db?.execSQL(
            "CREATE TABLE AppNotifications(id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                    "app TEXT NOT NULL, "+
                    "count INTEGER NOT NULL, "+
                    "stopped_count INTEGER NOT NULL, "+
                    "disabled INTEGER NOT NULL "+
                    ")"
        )
        // One row per package name. A second insert for the same app fails, and
        // save(AppNotifications) then sets id to -1. getAppNotifications can therefore match at
        // most one row.
        db?.execSQL("CREATE UNIQUE INDEX idx_app_notifications_app ON AppNotifications (app);")

        // site is this table's only column, so a query with null columns returns it at index 0,
        // which is where getMaliciousDomain reads it.
        db?.execSQL(
            "CREATE TABLE MaliciousSites(site TEXT NOT NULL "+
                    ")"
        )
        // The unique index backs saveMaliciousSite's existence check. A duplicate insert fails
        // with -1 instead of adding a second row.
        db?.execSQL("CREATE UNIQUE INDEX idx_malicious_sites_site ON  MaliciousSites (site);")

        // date is filled by log() with seconds since the epoch.
        db?.execSQL(
            "CREATE TABLE Logs(id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                    "tag TEXT NOT NULL, "+
                    "msg TEXT NOT NULL, "+
                    "date INTEGER NOT NULL"+
                    ")"
        )
        //ADD LICENCE TABLE
        db?.execSQL(
            "CREATE TABLE Lic(id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                    "data TEXT NOT NULL "+
                    ")"
        )
        // chatId and title are NOT NULL, so save(AiChatConversation) gets -1 from insert when
        // either is null.
        db?.execSQL("CREATE TABLE aiChat(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "chatId TEXT NOT NULL, " +
                "title TEXT NOT NULL" +
                ")")
        // conversationId holds the aiChat row id set by save(AiChatConversation). Its index serves
        // the per-conversation delete in deleteAiChat.
        db?.execSQL("CREATE TABLE aiChatTransaction(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "conversationId INTEGER NOT NULL, "+
                "date INTEGER NOT NULL," +
                "question TEXT NOT NULL, "+
                "image TEXT NOT NULL, " +
                "answer TEXT NOT NULL " +
                ")")
        db?.execSQL("CREATE INDEX idx_aiChatTransaction_conversationId ON aiChatTransaction (conversationId);")
    }

    /**
     * Every version increase takes the same path, whatever oldVersion is. Each index and table is
     * dropped, onCreate rebuilds the schema, and only the licence may be carried over. All media
     * analysis, similarity, notification, site, chat and log rows are lost.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (db == null) {
            return
        }
        db.execSQL("DROP INDEX IF EXISTS idx_media_path")
        db.execSQL("DROP INDEX IF EXISTS idx_media_dir_path")
        db.execSQL("DROP INDEX IF EXISTS idx_media_size")
        db.execSQL("DROP INDEX IF EXISTS idx_media_modification_date")
        db.execSQL("DROP INDEX IF EXISTS idx_media_date_added")
        db.execSQL("DROP TABLE IF EXISTS Media")
        db.execSQL("DROP TABLE IF EXISTS SimilarMediaGroup")
        db.execSQL("DROP INDEX IF EXISTS idx_similar_media_analyze_date")
        db.execSQL("DROP INDEX IF EXISTS idx_similar_media_media01_id")
        db.execSQL("DROP INDEX IF EXISTS idx_similar_media_media02_id")
        db.execSQL("DROP INDEX IF EXISTS idx_similar_media_mark")
        db.execSQL("DROP INDEX IF EXISTS idx_similar_media_media_id")
        db.execSQL("DROP INDEX IF EXISTS idx_similar_media_group_id")
        db.execSQL("DROP TABLE IF EXISTS SimilarMedia")

        db.execSQL("DROP INDEX IF EXISTS idx_app_notifications_app")
        db.execSQL("DROP TABLE IF EXISTS AppNotifications")

        db.execSQL("DROP INDEX IF EXISTS idx_malicious_sites_site")
        db.execSQL("DROP TABLE IF EXISTS MaliciousSites")

        db.execSQL("DROP INDEX IF EXISTS idx_aiChatTransaction_conversationId")
        db.execSQL("DROP TABLE IF EXISTS aiChatTransaction")
        db.execSQL("DROP TABLE IF EXISTS aiChat")

        db.execSQL("DROP TABLE IF EXISTS Logs")
        // Keep the stored licence across the table rebuild
        var licModel = ActivationResponse()
        // onUpgrade runs only when the stored version is below DATABASE_VERSION, which is 41. This
        // test can therefore only hold once the constant is raised above 41. Example: with the
        // constant at 42, a stored version 41 keeps its licence but a stored version 40 does not.
        // Until then, licModel stays an empty ActivationResponse and nothing is saved.
        if (oldVersion >= 41) {
            // The licence is read through the db argument rather than readableDatabase. The helper
            // is still inside its own open call here, and asking it for a database again throws a
            // recursive-open error.
            licModel = getLicense(db)
            // Clearing id makes saveLicense insert into the freshly created, empty table instead
            // of updating a row id that no longer exists.
            licModel.id = null
        }
        // The licence is read before Lic is dropped and saved after onCreate recreates it.
        // Swapping either step would read from or write to a missing table.
        db.execSQL("DROP TABLE IF EXISTS Lic")
        onCreate(db)
        if (oldVersion >= 41) {
            // A blank or missing data value is not written back, so in that case the new Lic table
            // stays empty.
            if (!licModel.data.isNullOrBlank())
                saveLicense(licModel, db)
        }
    }

    /**
     * db is passed only from onUpgrade, where writableDatabase cannot be used; other callers get
     * the helper's writable database. Only the data column is stored. A positive id updates that
     * row, and anything else inserts and writes the new row id, or -1, back to model.id. Any
     * exception is caught and dropped, so the caller is not told about a failed save.
     */
    fun saveLicense(model: ActivationResponse, db: SQLiteDatabase? = null){
        try {

            val cv = ContentValues()
            cv.put("data", model.data)
            if ((model.id ?: 0L)>0){
                val wdb = db ?: this.writableDatabase

                wdb.update("Lic", cv, "id=?", arrayOf(model.id.toString()))

            } else {
                val wdb = db ?: this.writableDatabase
                model.id = wdb.insert("Lic", null, cv)
            }
        } catch (e: Exception){
        }
    }

    /**
     * An empty site is ignored. The existence check uses an exact, case-sensitive match, so
     * example.com and EXAMPLE.com are stored as two rows.
     */
    fun saveMaliciousSite(site: String){
        if (site == "")
            return
        val isInDb = isSiteInDb(site)
        if (!isInDb){
            val cv = ContentValues()
            cv.put("site", site)

            val wdb = this.writableDatabase

            wdb.insert("MaliciousSites", null, cv)
        }
    }

    /**
     * Returns true when at least one row has exactly this site. Any exception, including one from
     * opening the database, yields false, and saveMaliciousSite then attempts the insert.
     */
    private fun isSiteInDb(url: String): Boolean {
        try {
            val qb = QueryData()
            qb.table = "MaliciousSites"
            qb.selection = "site=?"
            qb.selectionArgs = arrayOf(url)
            val cursor = this.readableDatabase.query(qb.table, qb.columns, qb.selection, qb.selectionArgs, qb.groupBy, null, qb.orderBy, qb.limit )

            if (cursor.moveToFirst()) {
                cursor.close()
                return true
            }

            cursor.close()
        } catch (e: Exception){

        }
        return false
    }
    /**
     * Writes every analysis column. The feature blob is added only when the model has a feature
     * and its id is exactly 0, so an update by id never rewrites a stored blob.
     */
    @Throws(IOException::class)
    fun saveMediaFile(model: MediaFile){
        val cv = ContentValues()
        cv.put("path", model.path)
        cv.put("modification_date", model.modificationDate)
        cv.put("date_added", model.dateAdded)
        cv.put("analyze_date", model.analyzeDate)
        cv.put("blur", model.blur)
        cv.put("brightness", model.brightness)
        cv.put("dir_path", model.dirPath)
        cv.put("sim_media_group_id", model.simGroupId)
        cv.put("uri", model.uri?.toString())
        cv.put("size", model.bytes)
        // Because of the id == 0 test, the retry below runs with the existing row's id. It updates
        // the other columns but leaves the stored blob as it was.
        if (model.feature!=null&&model.id==0L){
            cv.put("blob", MatSerializer().toByteArray(model.feature))
        }
        if (model.id > 0){
            val wdb = this.writableDatabase
            wdb.update("Media", cv, "id=?", arrayOf(model.id.toString()))
        } else {
            val wdb = this.writableDatabase
            // insert returns -1 rather than throwing on a constraint failure, here a path the
            // unique index already holds.
            model.id = wdb.insert("Media", null, cv)
            // Insert failed (path already stored): update the existing row instead
            if (model.id < 0){
                // Example: a first save of a path stored as row 12 gets -1 from insert, finds 12
                // here, sets model.id to 12 and recurses into the update branch. When no row has
                // the path, getMediaIdByPath returns -1 and model.id stays -1.
                val mid = getMediaIdByPath(model.path)
                if (mid > 0){
                    model.id = mid
                    saveMediaFile(model)
                }
            }
        }
    }

    /**
     * Writes only sim_media_group_id, and only for rows that already exist (positive id); a model
     * without an id changes nothing. If simGroupId is null, the column becomes NULL. That row then
     * drops out of getSimilarMedias and, if it has a blob, counts again in
     * getMediaCountForSimilarityCheck.
     */
    fun saveMediaSimFile(model: MediaSimFile){
        val cv = ContentValues()
        cv.put("sim_media_group_id", model.simGroupId)
        if (model.id > 0){
            val wdb = this.writableDatabase
            wdb.update("Media", cv, "id=?", arrayOf(model.id.toString()))
        }
    }

    /**
     * Goes through executeScalar with Long, which reads column 0 as a Long. -1 means no matching
     * row or a failed query, and the caller treats only values above 0 as found.
     */
    private fun getMediaIdByPath(path: String): Long {
        val query = QueryData(
            "Media", arrayOf("id"),
            "  path = ?", arrayOf(path)
        )
        return executeScalar(query, -1L)
    }


    /**
     * The condition 1 = 1 matches every row, so all stored licence rows are removed.
     */
    fun deleteLicense() {
        writableDatabase.delete("Lic", "1 = 1", emptyArray<String>())
    }

    /**
     * The file is deleted through the content resolver only when a uri is set, the UI state is not
     * already marked deleted and deleteFile is true. If that delete throws, setDeleted is called
     * and the method returns before touching the database, so the Media and pair rows stay. A
     * non-positive id also skips the database step. Otherwise the Media row is deleted first, then
     * its pairs through deleteSimilar.
     */
    fun deleteMediaFile(model: MediaFile, deleteFile: Boolean) {
        if (model.uri != null && !model.uiState.value.deleted && deleteFile) {
            try {
                val contentResolver = DemoApp.contentResolver()
                // When DemoApp.contentResolver() returns null, the file is left in place, but the
                // database rows below are still removed.
                if (contentResolver != null) {
                    val fileUri = model.uri ?: return
                    contentResolver.delete(fileUri, null, null)
                }
            } catch (e: Exception) {
                model.setDeleted()
                return
            }
        }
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
                        // T is reified, so this when tests the caller's concrete type. For Long or
                        // String the first column is read directly, which is how getMediaIdByPath
                        // gets its id. Any type not listed yields null for every row, so the
                        // result is defaultValue.
                        when (T::class) {
                            MediaFile::class -> converter.toMediaFile(cursor) as T
                            MediaSimFile::class -> converter.toMediaSimFile(cursor) as T
                            MediaForSimCheck::class -> converter.toMediaForSimCheck(cursor) as T
                            MediaSimilarity::class -> converter.toMediaSimilarity(cursor) as T
                            AppNotifications::class -> converter.toAppNotifications(cursor) as T
                            ActivationResponse::class -> converter.toActivationResponse(cursor) as T
                            AiChatConversation::class -> converter.toAiChatConversation(cursor) as T
                            AiChatTransaction::class -> converter.toAiChatTransaction(cursor) as T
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
            list = ArrayList()
        } finally {
            cursor?.close()
        }
        return list.firstOrNull() ?: defaultValue
    }

    // Loads all AI chat conversations, attaches their transactions and deletes
    // conversations whose latest transaction is at least seven days old.
    fun getAiChatConversations(): List<AiChatConversation> {
        val converter = CursorConverter
        // With no columns and no selection, the query reads every column of every conversation
        // row.
        var queryData = QueryData("aiChat")
        val conversations = ArrayList<AiChatConversation>()

        // Query all conversations
        run {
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
                null
            }

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            var c: AiChatConversation? = null
                            try {
                                // cls is fixed to AiChatConversation::class, so only the
                                // toAiChatConversation branch can match. Each row becomes a
                                // conversation or is skipped when conversion throws.
                                val cls: KClass<*> = AiChatConversation::class
                                c = when {
                                    cls == MediaFile::class -> converter.toMediaFile(cursor) as AiChatConversation
                                    cls == MediaSimFile::class -> converter.toMediaSimFile(cursor) as AiChatConversation
                                    cls == MediaForSimCheck::class -> converter.toMediaForSimCheck(cursor) as AiChatConversation
                                    cls == MediaSimilarity::class -> converter.toMediaSimilarity(cursor) as AiChatConversation
                                    cls == AppNotifications::class -> converter.toAppNotifications(cursor) as AiChatConversation
                                    cls == ActivationResponse::class -> converter.toActivationResponse(cursor) as AiChatConversation
                                    cls == AiChatConversation::class -> converter.toAiChatConversation(cursor)
                                    cls == AiChatTransaction::class -> converter.toAiChatTransaction(cursor) as AiChatConversation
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
                    // An SQLiteException while reading drops every conversation read so far. The
                    // transactions are still grouped, but nothing receives them and the method
                    // returns an empty list.
                    conversations.clear()
                } finally {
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
            null
        }

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        var t: AiChatTransaction? = null
                        try {
                            // cls is fixed to AiChatTransaction::class here, so every row goes
                            // through toAiChatTransaction.
                            val cls: KClass<*> = AiChatTransaction::class
                            t = when {
                                cls == MediaFile::class -> converter.toMediaFile(cursor) as AiChatTransaction
                                cls == MediaSimFile::class -> converter.toMediaSimFile(cursor) as AiChatTransaction
                                cls == MediaForSimCheck::class -> converter.toMediaForSimCheck(cursor) as AiChatTransaction
                                cls == MediaSimilarity::class -> converter.toMediaSimilarity(cursor) as AiChatTransaction
                                cls == AppNotifications::class -> converter.toAppNotifications(cursor) as AiChatTransaction
                                cls == ActivationResponse::class -> converter.toActivationResponse(cursor) as AiChatTransaction
                                cls == AiChatConversation::class -> converter.toAiChatConversation(cursor) as AiChatTransaction
                                cls == AiChatTransaction::class -> converter.toAiChatTransaction(cursor)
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
                transactions.clear()
            } finally {
                cursor.close()
            }
        }

        // Group transactions by conversation id
        val transactionMap = HashMap<Long?, ArrayList<AiChatTransaction>>()
        // conversationId is converted with toLong() so the key type matches conversation.id in the
        // lookup below. Transactions whose conversation row is gone sit in a group no conversation
        // reads.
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

            // A group is created only while a transaction is being added, so a non-null list is
            // never empty and maxBy cannot fail on it. The latest transaction date becomes the
            // conversation's date. A conversation with no transactions gets 0, which the age test
            // below counts as expired.
            val maxDate = list?.maxBy { t -> t.date }?.date ?: 0
            conversation.date = maxDate
        }

        // Get current time
        val currentDate = System.currentTimeMillis() / 1000

        // Seven days in seconds
        val sevenDays = 7 * 86400

        // Delete conversations with last transaction older than 7 days
        val conversationsToDelete = ArrayList<AiChatConversation>()
        // Age is measured in seconds: currentDate is milliseconds divided by 1000, and sevenDays
        // is 604,800, so transaction dates are treated as seconds. Example: a last transaction 6
        // days ago gives 518,400 and is kept. One exactly 7 days ago gives 604,800 and is deleted,
        // because the test uses >=.
        for (conversation in conversations) {
            if (currentDate - conversation.date >= sevenDays) {
                conversationsToDelete.add(conversation)
            }
        }

        // Each expired conversation and its transactions are deleted from the database before
        // being dropped from the returned list, so reading conversations also prunes the tables.
        for (conversation in conversationsToDelete) {
            deleteAiChat(conversation)
        }
        conversations.removeAll(conversationsToDelete.toSet())

        return conversations
    }

    /**
     * Counts the callers sharing mSqlDatabase. It is 0 whenever the database is closed.
     */
    private var openCounter = 0
    /**
     * The shared writable handle given out by openDb. It is null before the first open, after a
     * failed open or failed integrity check, and after the last closeDb.
     */
    private var mSqlDatabase: SQLiteDatabase? = null

    /**
     * Holds 1 or 0 as set by setWmCurrent. Both accessors are synchronized on this helper and
     * throw a plain Exception while a transaction begun by interactWithDB is still pending.
     */
    private var mWmCurrent = 0

    @Synchronized
    fun getWmCurrent(): Int {
        if (transactionOpened) {
            throw Exception("")
        }
        return mWmCurrent
    }

    @Synchronized
    fun setWmCurrent(value: Boolean) {
        if (transactionOpened) {
            throw Exception("")
        }
        mWmCurrent = if (value) 1 else 0
    }

    /**
     * Set when interactWithDB begins a transaction and cleared only by commit or rollback, so one
     * transaction can span several interactWithDB calls.
     */
    private var transactionOpened = false

    /**
     * Reference-counted open. The first caller opens the writable database and runs SQLite's
     * integrity check, and only when the check passes does the count become 1. Any failure,
     * including a failed check, leaves mSqlDatabase null and the count at 0, so the next call
     * tries again. Later callers only increment the count and get the same handle. Example: three
     * openDb calls followed by two closeDb calls leave the count at 1 and the handle open.
     */
    @Synchronized
    fun openDb(): SQLiteDatabase? {
        if (openCounter == 0) {
            try {
                mSqlDatabase = writableDatabase
                if (mSqlDatabase!!.isDatabaseIntegrityOk) {
                    ++openCounter
                } else {
                    mSqlDatabase = null
                }
            } catch (ex: SQLiteDatabaseCorruptException) {
                mSqlDatabase = null
            } catch (ex: SQLiteDiskIOException) {
                mSqlDatabase = null
            } catch (ex: SQLiteException) {
                mSqlDatabase = null
            } catch (ex: IllegalStateException) {
                mSqlDatabase = null
            } catch (ex: IllegalArgumentException) {
                mSqlDatabase = null
            } catch (ex: NullPointerException) {
                mSqlDatabase = null
            } catch (ex: Exception) {
                mSqlDatabase = null
            }
        } else ++openCounter
        return mSqlDatabase
    }

    /**
     * Each call decrements the count. When it reaches 0 or below, the shared handle and the helper
     * itself are closed, and the count is reset to 0, so an extra closeDb never leaves it
     * negative. The next openDb or readableDatabase access reopens the file.
     */
    @Synchronized
    fun closeDb() {
        if (--openCounter <= 0) {
            if (mSqlDatabase != null) {
                mSqlDatabase!!.close()
                // The open helper is closed alongside this database on the last close.
                close()
                mSqlDatabase = null
            }
            openCounter = 0
        }
    }

    /**
     * True whenever no shared handle is held: before the first openDb, after a failed open, and
     * after the last closeDb.
     */
    @Synchronized
    fun isDbForceClosed() = (mSqlDatabase == null)


    /**
     * Commits only when a shared handle exists, at most one caller holds it, and interactWithDB
     * left a transaction open. Marking the transaction successful before endTransaction is what
     * makes SQLite keep the changes. With two or more openDb holders, nothing happens and the
     * transaction stays open.
     */
    fun commit() {
        if (mSqlDatabase != null) {
            if (openCounter <= 1) {
                if (transactionOpened) {
                    mSqlDatabase!!.setTransactionSuccessful()
                    mSqlDatabase!!.endTransaction()
                    transactionOpened = false
                }
            }
        }
    }

    /**
     * Runs one operation inside the shared transaction. With no handle, it calls openDb and then
     * takes back the count increment, so this use is not counted and commit and rollback stay
     * allowed; a failed open throws. A transaction is begun only when none is pending, so calls
     * with commit = false accumulate until commit() or rollback(). Example: two calls with commit
     * = false followed by one with the default commit = true commit all three operations together.
     */
    @Throws(Exception::class)
    fun interactWithDB(operation: TransactionOperation,
                        commit: Boolean = true, negativeCommit: Boolean = false): Boolean {
        if (mSqlDatabase == null) {
            openDb()
            // The open failed, so mSqlDatabase is still null; callers get an exception rather
            // than a false result.
            if (mSqlDatabase == null) {
                throw Exception("")
            } else --openCounter
        }
        try {
            if (!transactionOpened) {
                mSqlDatabase!!.beginTransaction()
                transactionOpened = true
            }
            // action receives the shared handle, and its Boolean result is returned unchanged. A
            // true result commits when commit is set. A false result rolls back only when
            // negativeCommit is set; otherwise the transaction stays open.
            val op = operation.action(mSqlDatabase)
            if (op) {
                if (commit) this.commit()
            } else if (negativeCommit) rollback()
            return op
        } catch (ex: Exception) {
            // An exception from the operation returns false without ending the transaction. The
            // caller gets an exception only when the shared handle has been cleared in the
            // meantime, for example by closeDb.
            if (mSqlDatabase == null) {
                throw Exception("")
            }
            return false
        }
    }

    /**
     * Ends the pending transaction without marking it successful, which makes SQLite discard every
     * change made since interactWithDB began it. The same conditions as commit apply: a shared
     * handle, at most one holder, and an open transaction.
     */
    fun rollback() {
        if (mSqlDatabase != null) {
            if (openCounter <= 1) {
                if(transactionOpened) {
                    mSqlDatabase!!.endTransaction()
                    transactionOpened = false
                }
            }
        }
    }

    /**
     * Reads every Media row, grouped or not and with or without a blob, selecting only the four
     * columns passed to toMediaSimFile. An SQLiteException returns an empty list.
     */
    fun getAllMediasForSimCheck(): List<MediaSimFile>{
        val data = QueryData(query = "SELECT id, sim_media_group_id, blob, modification_date FROM Media")
        val list = ArrayList<MediaSimFile>()
        var cursor: Cursor? = null
        try {
            cursor = if (data.query == "") {
                readableDatabase.query(data.table, data.columns, data.selection,
                    data.selectionArgs, data.groupBy, "", data.orderBy, data.limit)
            } else {
                readableDatabase.rawQuery(data.query, data.selectionArgs)
            }
            if (cursor.moveToFirst()) {
                do {
                    // rows that fail to convert are skipped
                    val media = try {
                        CursorConverter.toMediaSimFile(cursor)
                    } catch (ex: Exception) {
                        null
                    }
                    if (media != null) {
                        list.add(media)
                    }
                } while (cursor.moveToNext() && !DemoApp.ActivityIsStopping)
            }
        } catch (ex: SQLiteException) {
            list.clear()
        } finally {
            cursor?.close()
        }
        return list
    }


    /**
     * Looks up one app by package name; the unique app index allows at most one match. With no
     * match or an SQLiteException, a new AppNotifications is returned, so the caller always gets
     * an object to update and save.
     */
    fun getAppNotifications(app: String): AppNotifications {
        val data = QueryData("AppNotifications",
            selection = "app = ?",
            selectionArgs = arrayOf(app))
        val list = ArrayList<AppNotifications>()
        var cursor: Cursor? = null
        try {
            cursor = if (data.query == "") {
                readableDatabase.query(data.table, data.columns, data.selection,
                    data.selectionArgs, data.groupBy, "", data.orderBy, data.limit)
            } else {
                readableDatabase.rawQuery(data.query, data.selectionArgs)
            }
            if (cursor.moveToFirst()) {
                do {
                    // rows that fail to convert are skipped
                    val notifications = try {
                        CursorConverter.toAppNotifications(cursor)
                    } catch (ex: Exception) {
                        null
                    }
                    if (notifications != null) {
                        list.add(notifications)
                    }
                } while (cursor.moveToNext() && !DemoApp.ActivityIsStopping)
            }
        } catch (ex: SQLiteException) {
            list.clear()
        } finally {
            cursor?.close()
        }
        return list.firstOrNull() ?: AppNotifications()
    }

    /**
     * Returns all apps, highest stored count first. The cursor is closed in finally on both the
     * normal and the error return.
     */
    fun getAppNotificationsList(): List<AppNotifications> {
        val queryData = QueryData("AppNotifications", orderBy = "count DESC")
        var cursor: Cursor? = null
        try {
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
                do {
                    // Rows that fail to convert are skipped
                    val item: AppNotifications? = try {
                        converter.toAppNotifications(cursor)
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
            cursor?.close()
        }
    }

    /**
     * Makes two passes with the same filter. A count() query sets the progress total, then the
     * rows are loaded ordered by ascending blur, with progress reported after each converted file.
     * The filter keeps blur values below blurBorder and above -0.1, so NULL blur and values at or
     * below -0.1 are never returned. Example: with blurBorder 0.5, blur 0.3 and 0.0 are returned,
     * and 0.5 and -1.0 are not.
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

        // count() yields one row, so values normally holds a single count. 1 is used only when
        // nothing was read, for example after a failed query. A real count of 0 passes through, so
        // the total can be 0.
        val limitReadData = values.maxOrNull() ?: 1L

        progressCallback.invoke(0, limitReadData)

        // The column list leaves out blob, so the returned files carry no feature data. blurBorder
        // is bound as text, but blur has REAL affinity, so SQLite compares the two numerically.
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
                    do {
                        val file = try { CursorConverter.toMediaFile(mediaCursor) } catch (e: Exception) { null }
                        if (file != null) {
                            files.add(file)
                            // Progress counts converted files only. Skipped rows do not advance
                            // it, so the final value can stay below the total.
                            progressCallback.invoke(files.size.toLong(), limitReadData)
                        }
                    } while (mediaCursor.moveToNext()
                        && !DemoApp.ActivityIsStopping
                    )
                }
            } catch (e: SQLiteException) {
                files = arrayListOf()
            } finally {
                mediaCursor.close()
            }
        }

        return files
    }


    /**
     * Uses the same two-pass pattern as getBlurryMedia. It matches rows whose brightness is below
     * minimumBrightness but above -0.1, or above maximumBrightness. Example with 0.2 and 0.8: 0.1
     * and 0.9 match, 0.5 does not, and -1.0 and NULL never do. The row query selects all columns,
     * blob included, ordered by ascending brightness.
     */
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

        // countCursor is declared outside the try so that finally can close it even when reading
        // throws.
        var countCursor: Cursor? = null
        val counts: MutableList<Long> = try {
            val cursor = if (countData.query == "") {
                readableDatabase.query(
                    countData.table, countData.columns, countData.selection,
                    countData.selectionArgs, countData.groupBy, "", countData.orderBy, countData.limit
                )
            } else {
                readableDatabase.rawQuery(countData.query, countData.selectionArgs)
            }
            countCursor = cursor
            val converter = CursorConverter
            val list = ArrayList<Long>()
            if (cursor.moveToFirst()) {
                do {
                    // Rows are mapped by the item type; scalar types are read from the first column
                    val item: Long? = try {
                        // itemClass is fixed to Long::class, so each row is read with getLong(0)
                        // and the other branches never match.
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

        // Takes the first count read, or 1 when none was read. The same total goes with every
        // progress call below.
        val total = counts.firstOrNull() ?: 1L
        progressCallback(0L, total)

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
                        // itemClass is fixed to MediaFile::class, so each row goes through
                        // toMediaFile.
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

    /**
     * onUpgrade passes db because it must read the old licence through the database it was given;
     * other callers use readableDatabase. Every Lic row is read and the first converted one is
     * returned. With none, a new ActivationResponse comes back, and onUpgrade checks its data for
     * blank before saving.
     */
    fun getLicense(db: SQLiteDatabase? = null): ActivationResponse {
        val queryData = QueryData("Lic")
        var cursor: Cursor? = null
        var list = ArrayList<ActivationResponse>()
        try {
            val rdb = db ?: readableDatabase
            cursor = if (queryData.query == "") {
                rdb.query(
                    queryData.table, queryData.columns, queryData.selection,
                    queryData.selectionArgs, queryData.groupBy, "", queryData.orderBy,
                    queryData.limit
                )
            } else {
                rdb.rawQuery(queryData.query, queryData.selectionArgs)
            }
            val converter = CursorConverter
            list = ArrayList()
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
            list = ArrayList()
        } finally {
            cursor?.close()
        }
        return list.firstOrNull() ?: ActivationResponse()
    }

    /**
     * The second pattern concatenates '%.' with the stored site before LIKE applies, so a stored
     * example.com matches example.com and ads.example.com but not badexample.com. SQLite's LIKE
     * ignores ASCII case, and a % or _ inside a stored site acts as a wildcard. Returns the first
     * match, or null when none matches or the query fails.
     */
    fun getMaliciousDomain(site: String): String? {
        // Finds a stored site that the given site equals or is a subdomain of
        val queryData = QueryData("MaliciousSites", selection = "? LIKE site OR ? LIKE '%.' || site", selectionArgs = arrayOf(site, site))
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
                        // Columns are null, so the query selects every column, and site, the only
                        // column, is at index 0.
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
        return list.firstOrNull()
    }

    /**
     * Counts media with no group assigned (NULL sim_media_group_id) that have a feature blob.
     * count() returns exactly one row, so lastOrNull picks that count, and 0 is the fallback when
     * the query fails.
     */
    fun getMediaCountForSimilarityCheck(): Long {
        val data = QueryData(
            query = "SELECT count() FROM Media WHERE sim_media_group_id IS NULL AND blob IS NOT NULL",
        )

        var cursor: Cursor? = null
        var counts = ArrayList<Long>()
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
            counts = ArrayList()
        } finally {
            cursor?.close()
        }

        return counts.lastOrNull() ?: 0L
    }

    /**
     * Returns the newest date_added in Media from a single MAX row. An empty table or a failed
     * query yields 0.
     */
    fun getMediaNewestDateAdded(): Long {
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
            dates = ArrayList()
        } finally {
            cursor?.close()
        }

        return dates.lastOrNull() ?: 0L
    }
    /**
     * Uses the same two passes as getBlurryMedia, oldest first, for files modified before
     * maxModificationDate whose blur is above -3.0; NULL blur or blur at or below -3.0 is
     * excluded. The row query selects all columns, blob included.
     */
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
        // Takes the first count read, or 1 when none was read. This total is sent with the initial
        // 0 and with every loaded file.
        val totalMediaCount = items.firstOrNull() ?: 1L
        // update progress
        progressCallback(0, totalMediaCount)

        val orderBy = "modification_date"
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
        // After loading, each file's bytesString is overwritten with its modification date,
        // formatted by the default-locale date format. modificationDate is treated as seconds
        // while Date takes milliseconds, hence the * 1000: 86,400 becomes 86,400,000, one day
        // after the epoch.
        for (mediaFile in result) {
            val date = DateFormat.getDateInstance()
                .format(Date(mediaFile.modificationDate * 1000))
            mediaFile.bytesString = date
        }
        return result
    }


    /**
     * Loads every Media row with a positive sim_media_group_id, with all columns and no ORDER BY.
     * A count of the same rows sets the progress total: the last value read, or 1 when none was
     * read.
     */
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
            // use closes the cursor whether the loop finishes or throws, so no finally block is
            // needed here.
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
            // A failure while loading returns an empty list, not the files read so far.
            return ArrayList()
        }

        return filesList
    }

    /**
     * Appends one row stamped with the current time in seconds. insert returns -1 rather than
     * throwing on failure, and that result is ignored.
     */
    fun log(tag: String, msg: String) {
        val values = ContentValues().apply {
            put("tag", tag)
            put("msg", msg)
            put("date", System.currentTimeMillis() / 1000)
        }

        writableDatabase.insert("Logs", null, values)
    }


    /**
     * Describes one read. A non-empty query runs as raw SQL with selectionArgs, and the other
     * fields are ignored. Otherwise table, columns, selection, groupBy, orderBy and limit are
     * passed to SQLiteDatabase.query. Null columns select every column, and empty clause strings
     * are left out of the built SQL, so the defaults read every row of table.
     */
    class QueryData(
        var table: String= "",
        var columns: Array<String>? = null,
        var selection: String = "",
        var selectionArgs: Array<String>? = null,
        var groupBy: String? = "",
        var orderBy: String? = "",
        var limit: String? = "",
        var query: String = ""
    )
}
