/*
 * Returns lazy-grid item content that draws the given station with MediaResultMediaStationItem,
 * the same body as the book and landscape builders.
 */
package com.bellarix.combocleaner.screens.media

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.bellarix.combocleaner.stations.media.BaseImageStation

fun MediaResultsStationsContainerPortraitItem(
    listItem: BaseImageStation
): @Composable LazyGridItemScope.() -> Unit = {
    MediaResultMediaStationItem(listItem)
}
