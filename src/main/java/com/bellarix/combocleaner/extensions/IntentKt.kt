/*
 * Reads a Serializable extra. API 33 and later use the class-typed lookup; earlier versions use
 * the untyped lookup with a safe cast. A missing key gives null.
 */
package com.bellarix.combocleaner.extensions

import android.content.Intent
import android.os.Build
import java.io.Serializable

internal fun <T : Serializable> Intent.getSerializable(key: String, className: Class<T>): T? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        this.getSerializableExtra(key, className)
    else
        this.getSerializableExtra(key) as? T
}
