/*
 * A singleton callback that delegates to MediaStation.refreshAllMediaParsed each time it is
 * invoked.
 */
package com.bellarix.combocleaner.stations

object RefreshAllMediaParsedAction : Function0<Unit> {
    override operator fun invoke() {
        MediaStation.refreshAllMediaParsed()
    }
}
