/*
 * Opens one SQLite database through SQLiteOpenHelper and passes schema creation and version
 * upgrades to a DBObserver. Its insert, query and delete calls each fetch the readable or writable
 * database when they run. Batch inserts share one transaction, and a helper builds CREATE TABLE
 * statements from a flat list of names and types.
 */
package com.bd.android.shared;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Thin wrapper over one SQLite database. The observer creates and upgrades the schema.
 */
public class DBGenericAdapter extends SQLiteOpenHelper {

    public interface DBObserver {
        void onCreate(SQLiteDatabase db);

        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private final DBObserver mObserver;

    public DBGenericAdapter(Context context, String dbName, int version, DBObserver observer) {
        super(context.getApplicationContext(), dbName, null, version);
        mObserver = observer;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        mObserver.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mObserver.onUpgrade(db, oldVersion, newVersion);
    }

    public long insertRow(String table, ContentValues values) {
        // Returns the new row id, or -1 when SQLiteDatabase.insert reports a failure.
        return getWritableDatabase().insert(table, null, values);
    }

    public void insertRows(String table, ArrayList<ContentValues> rows) {
        SQLiteDatabase db = getWritableDatabase();
        // Rows commit only if the loop completes, because endTransaction in finally rolls back
        // unless setTransactionSuccessful ran. A single failed insert returns -1 without throwing
        // and does not stop the batch.
        db.beginTransaction();
        try {
            for (ContentValues values : rows) {
                db.insert(table, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public Cursor execRawQuery(String sql, String[] selectionArgs) {
        // The caller owns the returned cursor and must close it.
        return getReadableDatabase().rawQuery(sql, selectionArgs);
    }

    public Cursor execQuery(String table, String[] columns, String selection, String[] selectionArgs,
                            String groupBy, String having, String orderBy) {
        return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * A null where clause deletes every row.
     */
    public int deleteRows(String table, String where) {
        // No where arguments are bound, so any values must be written into the clause itself.
        // Returns the number of rows deleted.
        return getWritableDatabase().delete(table, where, null);
    }

    public void deleteTable(String table) {
        // Empties the table but keeps its schema.
        deleteRows(table, null);
    }

    /**
     * data holds the table name first, then pairs of column name and column type.
     */
    public String generateSQLQueryCreateTable(ArrayList<String> data) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        // An empty list throws here at data.get(0).
        sb.append(data.get(0)).append(" (");
        // i walks the column-name slots 1, 3, 5 and so on, and the i + 1 bound drops a trailing
        // name that has no type. For example [users, id, INTEGER, name, TEXT] gives CREATE TABLE
        // IF NOT EXISTS users (id INTEGER, name TEXT).
        for (int i = 1; i + 1 < data.size(); i += 2) {
            if (i > 1) {
                sb.append(", ");
            }
            sb.append(data.get(i)).append(' ').append(data.get(i + 1));
        }
        return sb.append(")").toString();
    }
}
