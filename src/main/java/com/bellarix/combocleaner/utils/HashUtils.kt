package com.bellarix.combocleaner.utils

import com.bellarix.combocleaner.extensions.md5
import java.io.File

object HashUtils {
    // MD5 of the content; "-" (not hashed) when the file can't be read
    fun getCheckSumFromFile(file: File): String = file.md5() ?: "-"
}
