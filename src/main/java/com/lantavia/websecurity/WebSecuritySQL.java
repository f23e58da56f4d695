/*
 * Keeps a small SQLite cache of URLs and domains judged clean, in table WHITELIST_SDK, with a
 * category list and an insertion time for each row. One instance is built by create and fetched
 * through getInstance, which returns null until create has run. Every public read or write takes
 * the static mutex, so lookups, inserts and purges never interleave. Rows count as valid for 30
 * minutes. isInWhiteList deletes an expired match when it meets one, and updateTimeStamp purges
 * all expired rows at once.
 */
package com.lantavia.websecurity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.DBGenericAdapter;

import java.util.ArrayList;

import org.joda.time.DateTimeUtils;

class WebSecuritySQL implements DBGenericAdapter.DBObserver {
    private static final String TAG = WebSecuritySQL.class.getSimpleName();
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "BDWebSecurity";
    /**
     * Set once by create; later create calls keep the first instance and the context it was built
     * with.
     */
    private static WebSecuritySQL mInstance = null;

    private DBGenericAdapter mDBGenAdapter = null;
    private static final Object mutex = new Object();
    /**
     * Projection passed to every query; values are read back by column name, not by position.
     */
    private String[] mColumns = { "_id", "URL", "DOMAIN", "CATEGORIES", "TIMESTAMP" };

    private WebSecuritySQL(Context context) {
        // Registers this object as the adapter's observer, so onCreate and onUpgrade below receive
        // the adapter's database callbacks.
        mDBGenAdapter = new DBGenericAdapter(context, DATABASE_NAME,
                DATABASE_VERSION, this);
    }

    public static void create(Context context) {
        if (mInstance == null) {
            mInstance = new WebSecuritySQL(context);
        }
    }

    private void createWebSecurityTable(SQLiteDatabase db) {
        // The list is flat: first the table name, then alternating column name and column type
        // entries, five columns in all.
        ArrayList<String> data = new ArrayList<String>();
        // name of table
        data.add("WHITELIST_SDK");
        // name of column
        data.add("_id");
        // column data type
        data.add("integer primary key autoincrement");
        // name of column
        data.add("URL");
        // column data type
        data.add("text");
        // name of column
        data.add("DOMAIN");
        // column data type
        data.add("text");
        // name of column
        data.add("CATEGORIES");
        // column data type
        data.add("text");
        // name of column
        data.add("TIMESTAMP");
        // column data type
        data.add("long");
        // A failure here is only logged, so the table can be absent afterwards;
        // getCategoriesForUrlOrDomain, insertUrlInWhiteList and isInWhiteList then catch and log
        // the SQLiteException from their queries.
        try {
            db.execSQL(mDBGenAdapter.generateSQLQueryCreateTable(data));
        } catch (SQLiteException e) {
            BDUtils.logDebugError(TAG,
                    "createWebSecurityTable : " + Log.getStackTraceString(e));
        }
    }

    public static WebSecuritySQL getInstance() {
        return mInstance;
    }

    /**
     * Returns the CATEGORIES text of the first row whose URL equals sUrl or whose DOMAIN equals
     * sDomain. It returns null when nothing matches, when that column is NULL, or when the query
     * throws. Expired rows are not filtered out here.
     */
    public String getCategoriesForUrlOrDomain(String sUrl, String sDomain) {
        synchronized (mutex) {
            String sCategoriesList = null;
            Cursor cursor = null;
            try {
                // Both values pass through sqlEscapeString, which wraps them in single quotes and
                // doubles any inner quote. String.valueOf turns a null argument into the text
                // "null", so a null URL matches only a row holding that literal text.
                String selection = "URL"
                        + " = "
                        + DatabaseUtils.sqlEscapeString(String.valueOf(sUrl))
                        + " OR "
                        + "DOMAIN"
                        + " = "
                        + DatabaseUtils.sqlEscapeString(String.valueOf(sDomain)) + " ";

                cursor = mDBGenAdapter.execQuery(
                        "WHITELIST_SDK",
                        mColumns, selection, null, null, null, null);
                if ((cursor != null) && (cursor.getCount() > 0)) {
                    cursor.moveToFirst();
                    sCategoriesList = cursor.getString(cursor
                            .getColumnIndex("CATEGORIES"));
                }
            } catch (SQLiteException e) {
                BDUtils.logDebugError(TAG,
                        "WebSecuritySDK - WebSecuritySQL - getCategoriesForUrlOrDomain: "
                                + e.toString());
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            return sCategoriesList;
        }
    }

    /**
     * Insert a row in database
     */
    public void insertUrlInWhiteList(String sSmsSender, String sDomain,
            String sCategories, long lTimeStamp) {
        // Inserts only when no row has both the same URL and the same DOMAIN, so repeating a call
        // leaves one row that keeps the TIMESTAMP and categories of the first insert.
        synchronized (mutex) {
            if (mDBGenAdapter != null) {
                ContentValues row = new ContentValues();
                row.put("URL",
                        sSmsSender);
                row.put("DOMAIN",
                        sDomain);
                row.put("TIMESTAMP",
                        lTimeStamp);
                // Leaving CATEGORIES out keeps the column NULL, which getCategoriesForUrlOrDomain
                // then returns as null.
                if (sCategories != null) {
                    row.put("CATEGORIES",
                            sCategories);
                }

                Cursor cursor = null;
                try {
                    // select
                    String selection = "URL"
                            + " = "
                            + DatabaseUtils.sqlEscapeString(String.valueOf(sSmsSender))
                            + " AND "
                            + "DOMAIN"
                            + " = "
                            + DatabaseUtils.sqlEscapeString(String.valueOf(sDomain)) + " ";

                    // The duplicate check uses AND, unlike the OR lookups, so a row for the same
                    // domain under another URL does not block this insert.
                    cursor = mDBGenAdapter.execQuery(
                            "WHITELIST_SDK",
                            mColumns, selection, null, null, null, null);

                    if (cursor.getCount() == 0) {
                        // Insert row in database
                        BDUtils.logDebugDebug(TAG,
                                "LOG_GEO: ADAUG DOMENIU IN BAZA DE DATE: "
                                        + sDomain + " DE LA URL: " + sSmsSender);
                        mDBGenAdapter
                                .insertRow(
                                        "WHITELIST_SDK",
                                        row);
                    }
                } catch (SQLiteException e) {
                    BDUtils.logDebugError(TAG,
                            "WebSecuritySDK - WebSecuritySQL - insertUrlInWhiteList: "
                                    + e.toString());
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        }
    }

    @SuppressLint("Range")
    public boolean isInWhiteList(String sUrl, String sDomain) {
        // Returns true only when the first row matching by URL or by domain is at most 30 minutes
        // old. An expired match or a caught SQLiteException yields false, so the caller treats the
        // URL as not cached.
        synchronized (mutex) {
            boolean bIsInWhiteListDb = false;
            long lTimeStampDifference = 0;
            Cursor cursor = null;
            try {
                String selection = "URL" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(sUrl)) + " OR " + "DOMAIN"
                    + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(sDomain)) + " ";

                cursor = mDBGenAdapter.execQuery("WHITELIST_SDK", mColumns, selection, null, null, null, null);
                if ((cursor != null) && (cursor.getCount() > 0)) {
                    bIsInWhiteListDb = true;

                    if (cursor.moveToFirst()) {
                        // Example: a row stamped 1000000 ms and checked at 2800001 ms gives a
                        // difference of 1800001, above 1800000 (30 × 60 × 1000), so it is removed
                        // and false is returned. At exactly 1800000 it still counts.
                        Long lTimeStamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
                        lTimeStampDifference = DateTimeUtils.currentTimeMillis() - lTimeStamp;
                        // entries older than 30 minutes are expired
                        if (lTimeStampDifference > 1800000L) {
                            // Deletes with the same OR selection, so every row sharing this URL or
                            // this domain goes, newer ones included; only the first row's age was
                            // checked.
                            mDBGenAdapter.deleteRows("WHITELIST_SDK", selection);
                            bIsInWhiteListDb = false;
                        }
                    }
                }
            } catch (SQLiteException e) {
                BDUtils.logDebugError(TAG, "WebSecuritySDK - WebSecuritySQL - isInWhiteList: " + e.toString());
                bIsInWhiteListDb = false;
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            return bIsInWhiteListDb;
        }
    }

    /**
     * Builds the table for a new database; this path runs from the adapter's callback and does not
     * take the mutex.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        BDUtils.logDebugDebug(TAG,
                "LOG_GEO: AM INTRAT IN onCreate - WebSecDBAdapter-WebSecuritySDK");
        createWebSecurityTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        BDUtils.logDebugDebug(TAG, "WebSecuritySQL adapter  - onUpgrade");
        // Any version change discards every cached row and recreates the table empty; nothing is
        // migrated.
        db.execSQL("DROP TABLE IF EXISTS "
                + "WHITELIST_SDK");
        createWebSecurityTable(db);
    }

    /**
     * Passing a null where clause to deleteRows empties the whole table.
     */
    public void resetWhiteListData() {
        synchronized (mutex) {
            if (mDBGenAdapter != null) {
                mDBGenAdapter.deleteRows(
                        "WHITELIST_SDK",
                        null);
            }
        }
    }

    /**
     * Removes whitelist entries older than 30 minutes
     */
    public void updateTimeStamp() {
        synchronized (mutex) {
            if (mDBGenAdapter != null) {
                long currentTime = System.currentTimeMillis();
                // The current time is written into the SQL as a number. For example, at 5000000
                // this gives 5000000 - TIMESTAMP > 1800000, which holds for rows stamped before
                // 3200000.
                String where = currentTime
                        + " - "
                        + "TIMESTAMP"
                        + " > " + 1800000;

                // Delete all scanned urls older than 30 minutes from db
                mDBGenAdapter.deleteRows(
                        "WHITELIST_SDK",
                        where);
            }
        }
    }
}
