/*
 * Keeps a local SQLite table of packages or files waiting to be uploaded, each row holding a
 * unique name, an integer file flag and an optional bundle id. create builds one shared instance,
 * and getInstance returns it (or null until create has run). Writes and deletes go through the
 * generic adapter. That adapter calls back onCreate and onUpgrade to build or migrate the schema.
 * getAllPackages turns the stored rows back into UploadData objects.
 */
package com.lantavia.scanner.katastif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.DBGenericAdapter;

import java.util.ArrayList;

public class DBKatastifAdapter implements DBGenericAdapter.DBObserver {

    /**
     * Raising the version makes onUpgrade run on installs that already hold an older database.
     */
    private static final String DATABASE_NAME = "packages";
    private static final int DATABASE_VERSION = 2;

    /* Database declaration */
    private static final String TABLE_NOT_UPLOADED = "not_uploaded";
    private static final String KEY_ID = "ID";
    private static final String KEY_PKGNAME = "PKGNAME";
    private static final String KEY_ISFILE = "ISFILE";
    private static final String KEY_BUNDLEID = "BUNDLEID";

    /**
     * Process-wide singleton; it stays null until create is called.
     */
    private static DBKatastifAdapter mInstance = null;
    private DBGenericAdapter mDBGenAdapter = null;

    private DBKatastifAdapter(Context mContext) {
        mDBGenAdapter = new DBGenericAdapter(mContext, DATABASE_NAME, DATABASE_VERSION, this);
    }

    /**
     * Only the first call builds the instance, so the context passed on later calls is ignored.
     */
    public static void create(Context mContext) {
        if (mInstance == null) {
            mInstance = new DBKatastifAdapter(mContext);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createNotUploadedTable(db);
    }

    private void createNotUploadedTable(SQLiteDatabase db) {
        try {
            // A fresh database gets BUNDLEID here directly. PKGNAME is unique, so inserting a name
            // that already exists conflicts with that constraint instead of adding a second row.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NOT_UPLOADED + "(" + KEY_ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_PKGNAME
                    + " TEXT unique," + KEY_ISFILE + " INTEGER, " + KEY_BUNDLEID + " TEXT)");
        } catch (SQLException e) {
            BDUtils.logDebugError(null, "SCAN SDK - DBHandler " + e.toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 tables had no BUNDLEID, so only a move from below 2 to 2 or higher adds the
        // column. Upgrades that start at 2 run no statement.
        if ( oldVersion < 2 && newVersion >= 2 )
            try {
                db.execSQL("ALTER TABLE " + TABLE_NOT_UPLOADED + " ADD " + KEY_BUNDLEID + " TEXT");
            } catch (SQLException e) {
                BDUtils.logDebugError(null, "SCAN SDK - DBHandler " + e.toString());
            }
    }

    public static DBKatastifAdapter getInstance() {
        return mInstance;
    }

    /**
     * A null bundleId is stored as SQL NULL and reads back as null in getAllPackages.
     */
    public void addPackage(String pkgname, int isFile, String bundleId) {
        if (mDBGenAdapter == null)
            return;

        ContentValues cv = new ContentValues();
        cv.put(KEY_PKGNAME, pkgname);
        cv.put(KEY_ISFILE, isFile);
        cv.put(KEY_BUNDLEID, bundleId);
        mDBGenAdapter.insertRow(TABLE_NOT_UPLOADED, cv);
    }

    public void addPackage(String pkgname, int isFile) {
        addPackage(pkgname, isFile, null);
    }

    public void addPackages(ArrayList<UploadData> packages) {
        if (mDBGenAdapter == null || packages == null)
            return;

        // Rows written here carry only the name and the file flag, so their BUNDLEID stays NULL.
        ArrayList<ContentValues> valuesCollection = new ArrayList<ContentValues>(packages.size());

        for (UploadData package1 : packages) {
            // each row needs its own ContentValues instance
            ContentValues values = new ContentValues();
            values.put(KEY_PKGNAME, package1.getPkgname());
            values.put(KEY_ISFILE, package1.getIsFile());
            valuesCollection.add(values);
        }

        mDBGenAdapter.insertRows(TABLE_NOT_UPLOADED, valuesCollection);
    }

    public int countPackages() {
        // Starts at -1 so that a query yielding no cursor reports -1 rather than 0. Otherwise the
        // result is the row count, with any negative value also mapped to -1.
        int count = -1;
        String selectQuery = "SELECT * FROM " + TABLE_NOT_UPLOADED;

        Cursor cursor = mDBGenAdapter.execRawQuery(selectQuery, null);

        if (cursor != null) {
            count = cursor.getCount();
            if (count < 0)
                count = -1;

            cursor.close();
        }

        return count;
    }

    /**
     * String.valueOf turns a null name into the text "null", so only a row with that exact name
     * would match. Example: a'b becomes the condition PKGNAME='a''b'.
     */
    public void deletePackage(String pkgname) {
        if (mDBGenAdapter == null)
            return;

        // single quotes are doubled so the name cannot break out of the SQL literal
        mDBGenAdapter.deleteRows(TABLE_NOT_UPLOADED, KEY_PKGNAME + "='" + String.valueOf(pkgname).replace("'", "''") + "'");
    }

    public void deletePackages() {
        if (mDBGenAdapter == null)
            return;

        mDBGenAdapter.deleteTable(TABLE_NOT_UPLOADED);
    }

    /**
     * Returns null when there is no adapter or no cursor. Otherwise it returns a list, which is
     * empty when the table has no rows.
     */
    public ArrayList<UploadData> getAllPackages() {
        if (mDBGenAdapter == null)
            return null;

        String selectQuery = "SELECT  * FROM " + TABLE_NOT_UPLOADED;

        Cursor cursor = mDBGenAdapter.execRawQuery(selectQuery, null);

        if (cursor == null)
            return null;

        ArrayList<UploadData> uploadDatas = new ArrayList<UploadData>();
        UploadData data;

        if (cursor.moveToFirst()) {
            // Indexes are looked up by name, so the BUNDLEID column that onUpgrade appends at the
            // end of migrated tables is still found.
            int col_pkgname = cursor.getColumnIndex(KEY_PKGNAME);
            int col_isfile = cursor.getColumnIndex(KEY_ISFILE);
            int col_bundleid = cursor.getColumnIndex(KEY_BUNDLEID);
            do {
                data = new UploadData(cursor.getString(col_pkgname), cursor.getInt(col_isfile),
                        cursor.getString(col_bundleid));
                uploadDatas.add(data);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return uploadDatas;
    }

}
