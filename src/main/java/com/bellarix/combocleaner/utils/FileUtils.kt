package com.bellarix.combocleaner.utils

import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.bellarix.combocleaner.DemoApp
import java.io.File

object FileUtils {
    /**
     * File path of a MediaStore content uri; "" when the uri is unknown.
     */
    @Suppress("DEPRECATION")
    fun getPath(uri: Uri): String {
        DemoApp.contentResolver()?.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            if (it.moveToFirst()) return it.getString(0) ?: ""
        }
        return ""
    }

    /**
     * Every file in the shared storage.
     */
    @Suppress("DEPRECATION")
    fun getAllFiles(): Collection<File> =
        Environment.getExternalStorageDirectory().walkTopDown().filter { it.isFile }.toList()
}
