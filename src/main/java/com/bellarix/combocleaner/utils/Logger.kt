/*
 * Debug-only logging helpers: each one writes under the tag "Test", prefixed with the current
 * thread, and does nothing unless Constants.isDebug is true.
 */
package com.bellarix.combocleaner.utils

import android.util.Log

import com.bellarix.combocleaner.Constants

object Logger {
    private fun threadInfo(): String {
        // Thread.toString includes the thread's name, priority and group.
        return Thread.currentThread().toString()
    }

    fun d(text: String) {
        if (Constants.isDebug) {
            Log.d("Test", "thread:" + threadInfo() + " " + text)
        }
    }

    fun e(text: String) {
        if (Constants.isDebug) {
            Log.e("Test", "thread:" + threadInfo() + " " + text)
        }
    }

    fun i(text: String) {
        if (Constants.isDebug) {
            Log.i("Test", "thread:" + threadInfo() + " " + text)
        }
    }
}
