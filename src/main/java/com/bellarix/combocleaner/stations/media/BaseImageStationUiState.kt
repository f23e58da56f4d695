package com.bellarix.combocleaner.stations.media

import com.bellarix.combocleaner.entities.MediaFile

/**
 * State of one image station. processingElements / elementsLeft are the total and the position
 * reported by the database query while the station updates; -1 as total means not counted yet.
 */
data class BaseImageStationUiState(
    val items: List<MediaFile> = emptyList(),
    val collageItems: List<MediaFile> = emptyList(),
    val count: Int = 0,
    val bytes: Long = 0,
    val selectedBytes: Long = 0,
    val removedBytes: Long = 0,
    val removedCount: Int = 0,
    val firstItemPath: String = "",
    val previewItem: MediaFile = MediaFile(),
    val scrollIndex: Int = 0,
    val scrollOffset: Int = 0,
    val currentTotal: Int = -1,
    val processingElements: Long = 0,
    val elementsLeft: Long = 0,
    val info: String = "",
) {
    val total: Long
        get() = processingElements

    val current: Long
        get() = elementsLeft
}
