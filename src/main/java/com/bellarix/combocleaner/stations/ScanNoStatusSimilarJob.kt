/*
 * A callback that updates only SimilarImageStation, leaving the other image stations alone.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.stations.media.SimilarImageStation

class ScanNoStatusSimilarJob : Function0<Unit> {
    override operator fun invoke() {
        SimilarImageStation.update()
    }
}
