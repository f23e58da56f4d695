package com.bellarix.combocleaner.extensions

import com.bd.android.shared.BDHashing
import java.io.File

/**
 * Null when the file can't be read.
 */
fun File.md5(): String? = BDHashing.file_md5(path).takeIf { it != BDHashing.DIGEST_ERROR }

/**
 * Bytes of the file, or of every file under the directory.
 */
val File.size: Long
    get() = walkTopDown().filter { it.isFile }.sumOf { it.length() }
