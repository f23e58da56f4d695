/*
 * A singleton function object that accepts an activity result and discards it, usable wherever an
 * (ActivityResult) -> Unit is expected.
 */
package com.bellarix.combocleaner

import androidx.activity.result.ActivityResult

object MainActivityIntentCallback : (ActivityResult) -> Unit {
        override fun invoke(result: ActivityResult) {
          //no-operation
        }
    }
