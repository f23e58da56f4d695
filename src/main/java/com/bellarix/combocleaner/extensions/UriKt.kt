package com.bellarix.combocleaner.extensions

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

fun Uri.fileName(ctx: Context): String {
    val cursor = ctx.contentResolver.query(this, null, null, null, null)

    // Reads the first row only; getColumnIndex gives -1 if DISPLAY_NAME is absent.
    val nameIndex = cursor!!.getColumnIndex(OpenableColumns.DISPLAY_NAME)
    cursor.moveToFirst()

    val s = cursor.getString(nameIndex)

    cursor.close()

    return s
}


fun Uri.fileSize(ctx: Context): Long {
    val cursor = ctx.contentResolver.query(this, null, null, null, null)

    // Same first-row lookup, for the SIZE column in bytes.
    val sizeIndex = cursor!!.getColumnIndex(OpenableColumns.SIZE)
    cursor.moveToFirst()

    val s = cursor.getLong(sizeIndex)

    cursor.close()

    return s
}
