/*
 * Starts cache clearing and wraps the callback in ClearHiddenCacheCallback, so the group cleanup
 * runs before the callback.
 */
package com.bellarix.combocleaner.stations

class ClearHiddenCacheAction (
    private val callback: () -> Unit
): () -> Unit {
    override fun invoke() {
        CleanerStation.clearCache(ClearHiddenCacheCallback(callback))
    }
}
