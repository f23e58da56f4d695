package com.bellarix.combocleaner.database

import android.database.sqlite.SQLiteDatabase

/**
 * One unit of work run by DbHandler.interactWithDB inside the shared transaction; false reports a
 * failed operation.
 */
fun interface TransactionOperation {
    fun action(db: SQLiteDatabase?): Boolean
}
