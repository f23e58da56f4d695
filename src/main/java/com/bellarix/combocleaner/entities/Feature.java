/*
 * Singleton that acts on the shared station list from FeatureKt: it passes a destroy call to each
 * station, or blocks the calling thread until every station's UI state reports IDLE.
 */
package com.bellarix.combocleaner.entities;

import com.bellarix.combocleaner.enums.StationStatus;
import com.bellarix.combocleaner.stations.IStation;
import com.bellarix.combocleaner.stations.StationUiState;

import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public final class Feature {
    public static final int $stable = 0;

    @NotNull
    public static final Feature INSTANCE = new Feature();

    private Feature() {
    }

    public final void callOnDestroyed() {
        Iterator<IStation> it = FeatureKt.getFeatureItems().iterator();
        while (it.hasNext()) {
            it.next().onDestroyed();
        }
    }

    // Polls every 100 ms until all feature stations report IDLE.
    public final void waitTillAllIdle() throws InterruptedException {
        boolean allIdle;
        do {
            allIdle = true;
            Iterable<IStation> featureItems = FeatureKt.getFeatureItems();
            // For an empty list the loop is skipped and allIdle stays true, so the wait returns at
            // once.
            if (!(featureItems instanceof Collection) || !((Collection<?>) featureItems).isEmpty()) {
                for (IStation station : featureItems) {
                    if (((StationUiState) station.getBaseUiState().getValue()).getStatus() != StationStatus.IDLE) {
                        allIdle = false;
                        break;
                    }
                }
            }
            if (!allIdle) {
                // There is no timeout: the loop ends only when all stations are IDLE, or the sleep
                // throws InterruptedException.
                Thread.sleep(100L);
            }
        } while (!allIdle);
    }
}
