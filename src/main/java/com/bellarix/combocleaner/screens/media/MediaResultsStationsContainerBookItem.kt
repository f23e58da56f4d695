/*
 * Returns lazy-grid item content that draws the given station with MediaResultMediaStationItem,
 * same as the landscape and portrait builders.
 */
package com.bellarix.combocleaner.screens.media

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.bellarix.combocleaner.stations.media.BaseImageStation

fun MediaResultsStationsContainerBookItem(
    listItem: BaseImageStation
): @Composable LazyGridItemScope.() -> Unit = {
    MediaResultMediaStationItem(listItem)
}
