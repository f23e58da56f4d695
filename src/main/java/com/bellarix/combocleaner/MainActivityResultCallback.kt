/*
 * A singleton ActivityResultCallback that drops every result it receives. Because it is one shared
 * object, any number of launchers can register it without allocating new callbacks.
 */
package com.bellarix.combocleaner

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

object MainActivityResultCallback : ActivityResultCallback<ActivityResult> {
        override fun onActivityResult(result: ActivityResult) {
            //no-operation
        }
    }
