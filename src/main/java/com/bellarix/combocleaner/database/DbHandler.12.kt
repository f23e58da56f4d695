package com.bellarix.combocleaner.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.bellarix.combocleaner.Constants
import com.bellarix.combocleaner.entities.MediaFile
import com.bellarix.combocleaner.entities.MediaSimFile
import com.bellarix.combocleaner.stations.license.ActivationResponse
import com.bellarix.combocleaner.utils.MatSerializer
import java.io.IOException

class DbHandler private constructor(context: Context): SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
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
        // Paths are unique; saveMediaFile relies on this to turn a duplicate insert into an
        // update.
        db?.execSQL("CREATE UNIQUE INDEX idx_media_path ON Media (path);")
        db?.execSQL("CREATE INDEX idx_media_dir_path ON Media (dir_path);")
        db?.execSQL("CREATE INDEX idx_media_size ON Media (size);")
        db?.execSQL("CREATE INDEX idx_media_modification_date ON Media (modification_date);")
        db?.execSQL("CREATE INDEX idx_media_date_added ON Media (date_added);")
        db?.execSQL(
            "CREATE TABLE SimilarMediaGroup(id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                    "dir_path TEXT NOT NULL "+
                    ")"
        )
        db?.execSQL(
            "CREATE TABLE SimilarMedia(id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                    "media01_id INTEGER NOT NULL, "+
                    "media02_id INTEGER NOT NULL, "+
                    "mark REAL, "+
                    "analyze_date INTEGER "+
                    ")"
        )
        // The composite index also serves lookups by media01_id alone.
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
        db?.execSQL("CREATE UNIQUE INDEX idx_app_notifications_app ON AppNotifications (app);")

        db?.execSQL(
            "CREATE TABLE MaliciousSites(site TEXT NOT NULL "+
                    ")"
        )
        db?.execSQL("CREATE UNIQUE INDEX idx_malicious_sites_site ON  MaliciousSites (site);")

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
        db?.execSQL("CREATE TABLE aiChat(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "chatId TEXT NOT NULL, " +
                "title TEXT NOT NULL" +
                ")")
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
     * Every upgrade drops and rebuilds all tables, so media analysis, similarity results,
     * notifications, sites, logs and chats are lost. Only the licence is carried over.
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
        // IF EXISTS lets these drops run even for indexes that onCreate never creates.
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
        // The licence is read before Lic is dropped, and only when upgrading from version 41 or
        // later. Older databases come back with no licence.
        if (oldVersion >= 41) {
            licModel = getLicense()
            // The id is cleared so saveLicense inserts into the rebuilt Lic table rather than
            // updating an id that no longer exists.
            licModel.id = null
        }
        db.execSQL("DROP TABLE IF EXISTS Lic")
        onCreate(db)
        if (oldVersion >= 41) {
            // A blank licence is not written back, so the rebuilt Lic table stays empty.
            if (!licModel.data.isNullOrBlank())
                saveLicense(licModel)
        }
    }

    /**
     * Updates the row when id is positive; otherwise inserts and writes the new row id, or -1 on
     * failure, back into the model. Errors are swallowed, so a failed save leaves no trace.
     */
    fun saveLicense(model: ActivationResponse){
        try {

            val cv = ContentValues()
            cv.put("data", model.data)
            if ((model.id ?: 0L)>0){
                val wdb = this.writableDatabase

                wdb.update("Lic", cv, "id=?", arrayOf(model.id.toString()))

            } else {
                val wdb = this.writableDatabase
                model.id = wdb.insert("Lic", null, cv)
            }
        } catch (e: Exception){
        }
    }

    /**
     * Returns an empty ActivationResponse when there is no row or the query fails; only the first
     * row is read.
     */
    fun getLicense() : ActivationResponse {
        var respModel = ActivationResponse()
        try {
            val qb = Queries.GetLicense()

            val cursor = this.readableDatabase.query(qb.table, qb.columns, qb.selection, qb.selectionArgs, qb.groupBy, qb.having, qb.orderBy, qb.limit )

            if (cursor.moveToFirst()) {

                val id = cursor.getLong(cursor.getColumnIndexOrThrow(SQLiteColumns.ID))
                val data = cursor.getString(cursor.getColumnIndexOrThrow("data"))
                respModel = ActivationResponse(
                    id, data
            )

            }

            cursor.close()
        } catch (e: Exception){

        }
        return respModel
    }

    /**
     * Empty strings are ignored. The existence check and the unique index both keep each site to a
     * single row.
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
        // The feature blob is written only on first insert, when id is 0. Updates leave the stored
        // blob untouched because the column is absent from the values.
        if (model.feature!=null&&model.id==0L){
            cv.put("blob", MatSerializer().toByteArray(model.feature))
        }
        if (model.id > 0){
            val wdb = this.writableDatabase
            wdb.update("Media", cv, "id=?", arrayOf(model.id.toString()))
        } else {
            val wdb = this.writableDatabase
            model.id = wdb.insert("Media", null, cv)
            // Insert failed (path already stored): update the existing row instead
            if (model.id < 0){
                val mid = getMediaIdByPath(model.path)
                if (mid > 0){
                    model.id = mid
                    saveMediaFile(model)
                }
            }
        }
    }

    /**
     * Only existing rows are touched; a model with id 0 or below is ignored.
     */
    fun saveMediaSimFile(model: MediaSimFile){
        val cv = ContentValues()
        cv.put("sim_media_group_id", model.simGroupId)
        if (model.id > 0){
            val wdb = this.writableDatabase
            wdb.update("Media", cv, "id=?", arrayOf(model.id.toString()))
        }
    }

    companion object {
        private var instance: DbHandler? = null

        /**
         * Created on first call and then reused. Returns null if construction fails.
         */
        fun instance(context: Context): DbHandler? {
            var handler: DbHandler? = null
            try {
                if (instance == null) {
                    instance = DbHandler(context)
                    // Seed test entries in debug builds
                    if (Constants.isDebug) {
                        instance?.saveMaliciousSite("pushalert.co")
                        instance?.saveMaliciousSite("test-host-one.example")
                        instance?.saveMaliciousSite("test-host-two.example")
                    }
                }
                handler = instance
            } catch (e: Exception) {
            }
            return handler
        }
    }

    /**
     * Null columns select every column. Empty groupBy, orderBy and limit are left out of the built
     * query.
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
