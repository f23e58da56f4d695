/*
 * A singleton zero-argument action with an empty invoke body; calling it changes nothing.
 */
package com.bellarix.combocleaner

object StoragePermissionsCallback : () -> Unit {
        override fun invoke() {
        }
    }
