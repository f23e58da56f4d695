/*
 * A singleton zero-argument action whose invoke body is empty, so calling it has no effect.
 */
package com.bellarix.combocleaner

object RequestPermissionsResultAction : () -> Unit {
        override fun invoke() {
        }
    }
