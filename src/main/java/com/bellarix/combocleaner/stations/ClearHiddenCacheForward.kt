/*
 * Wraps a callback and invokes it unchanged when run.
 */
package com.bellarix.combocleaner.stations

class ClearHiddenCacheForward (
    private val callback: () -> Unit
): () -> Unit {
    override fun invoke() {
        callback()
    }
}
