/*
 * A callback that updates only BrightImageStation, leaving the other three image stations alone.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.stations.media.BrightImageStation

class ScanNoStatusBrightJob : Function0<Unit> {
    override operator fun invoke() {
        BrightImageStation.update()
    }
}
