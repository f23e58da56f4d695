package com.bellarix.combocleaner.utils

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import com.bellarix.combocleaner.DemoApp

object IconGetter {
    /**
     * Loads the launcher icon of an installed package off the calling thread; null when the
     * package has none.
     */
    fun loadIcon(packageName: String, callback: (ImageBitmap?) -> Unit) {
        Run.launch {
            val icon = try {
                DemoApp.packageManager()?.getApplicationIcon(packageName)?.toBitmap()?.asImageBitmap()
            } catch (_: Exception) {
                null
            }
            callback(icon)
        }
    }
}
