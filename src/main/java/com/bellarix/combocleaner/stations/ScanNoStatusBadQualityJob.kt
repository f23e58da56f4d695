/*
 * A callback that updates only BadQualityImageStation, leaving the other three image stations
 * alone.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.stations.media.BadQualityImageStation

class ScanNoStatusBadQualityJob : Function0<Unit> {
    override operator fun invoke() {
        BadQualityImageStation.update()
    }
}
