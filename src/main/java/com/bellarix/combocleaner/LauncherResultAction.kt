/*
 * Defers delivery of one activity result: invoking it hands the result to the activity's
 * intentCallback as read at call time, not construction.
 */
package com.bellarix.combocleaner

import androidx.activity.result.ActivityResult

class LauncherResultAction(
    private val activity: MainActivity,
    private val result: ActivityResult
) : () -> Unit {
        override fun invoke() {
            activity.intentCallback.invoke(result)
        }
    }
