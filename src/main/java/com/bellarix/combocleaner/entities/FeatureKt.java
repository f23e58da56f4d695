/*
 * Holds the fixed list of feature stations that Feature walks to destroy them or to wait until
 * they are idle.
 */
package com.bellarix.combocleaner.entities;

import com.bellarix.combocleaner.stations.AboutStation;
import com.bellarix.combocleaner.stations.AntivirusStation;
import com.bellarix.combocleaner.stations.BoosterStation;
import com.bellarix.combocleaner.stations.CleanerStation;
import com.bellarix.combocleaner.stations.IStation;
import com.bellarix.combocleaner.stations.InstalledAppsStation;
import com.bellarix.combocleaner.stations.MediaStation;
import com.bellarix.combocleaner.stations.SettingsStation;
import com.bellarix.combocleaner.stations.StationBase;
import com.bellarix.combocleaner.stations.SupportStation;
import com.bellarix.combocleaner.stations.VpnStation;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.CollectionsKt;

public final class FeatureKt {

    /**
     * Built once when the class loads, with ten entries in this order: nine singleton stations and
     * one new StationBase placed between BoosterStation and SettingsStation; Feature visits them
     * in this same order.
     */
    @NotNull
    private static final List<IStation> featureItems = CollectionsKt.listOf(new IStation[]{AntivirusStation.INSTANCE, VpnStation.INSTANCE, CleanerStation.INSTANCE, InstalledAppsStation.INSTANCE, MediaStation.INSTANCE, BoosterStation.INSTANCE, new StationBase(), SettingsStation.INSTANCE, AboutStation.INSTANCE, SupportStation.INSTANCE});

    @NotNull
    public static final List<IStation> getFeatureItems() {
        return featureItems;
    }
}
