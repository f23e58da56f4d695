/*
 * A callback that updates only OldImageStation, leaving the other image stations alone.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.stations.media.OldImageStation

class ScanNoStatusOldJob : Function0<Unit> {
    override operator fun invoke() {
        OldImageStation.update()
    }
}
