/*
 * Helpers for path strings, file sizes and scan result codes.
 */
package com.lantavia.scanner

import java.io.File

/**
 * Returns the text after the last '/', so "a/b.apk" gives "b.apk"; a path without '/' gives an
 * empty result.
 */
public fun getFileNameFromPath(filePath: String): String {
    var substring = ""
    val index = filePath.lastIndexOf("/")
    if (-1 != index) {
        substring = filePath.substring(index + 1)
    }
    return substring
}

public fun getFileSizeForPath(pathName: String): Long {
    val f = File(pathName)
    return f.length()
}

/**
 * The listed negative codes and any code from 400 to 599 count as errors.
 */
public fun isError(result: Int): Boolean = when (result) {
    -312, -307, -302, -200, -106, -310, -309, -109, -108,
    -318, -317, -316, -315,
    -104, -103, -102, -101 -> true
    else -> result in 400..599
}
