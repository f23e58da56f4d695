package com.bellarix.combocleaner.entities

import com.bellarix.combocleaner.stations.IStation

// The Kotlin form of FeatureKt.getFeatureItems()
val featureItems: List<IStation> get() = FeatureKt.getFeatureItems()
