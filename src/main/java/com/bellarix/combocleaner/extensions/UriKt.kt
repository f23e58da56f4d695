/*
 * Reads a content Uri's display name and size through its provider's OpenableColumns, closing the
 * cursor after each read.
 */
package com.bellarix.combocleaner.extensions

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

fun Uri.fileName(ctx: Context): String {
    val cursor = ctx.contentResolver.query(this, null, null, null, null)

    // The query must return a cursor; a null one throws here.
    val nameIndex = cursor!!.getColumnIndex(OpenableColumns.DISPLAY_NAME)

    val s = try {
        // A missing column, an empty result or a null name yields an empty string.
        if (nameIndex >= 0 && cursor.moveToFirst()) cursor.getString(nameIndex) ?: "" else ""
    } finally {
        cursor.close()
    }

    return s
}


fun Uri.fileSize(ctx: Context): Long {
    val cursor = ctx.contentResolver.query(this, null, null, null, null)

    val sizeIndex = cursor!!.getColumnIndex(OpenableColumns.SIZE)

    val s = try {
        // Likewise, a missing size column or an empty result yields 0.
        if (sizeIndex >= 0 && cursor.moveToFirst()) cursor.getLong(sizeIndex) else 0L
    } finally {
        cursor.close()
    }

    return s
}
