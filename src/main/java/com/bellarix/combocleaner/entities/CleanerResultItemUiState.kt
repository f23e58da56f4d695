/*
 * Holds the data for one cleaner result row as a Kotlin data class. Every property has a default,
 * so callers can set only the fields they need and use copy to make changed rows.
 */
package com.bellarix.combocleaner.entities

import com.bellarix.combocleaner.enums.CleanerResultType
import androidx.compose.ui.graphics.ImageBitmap

/**
 * All properties sit in the primary constructor, so equals, hashCode and copy cover every one of
 * them, img included. img is the only var, so reassigning it on an existing instance changes that
 * instance's equality and hash. A default instance starts empty, locked, selectable, visible and
 * unselected.
 */
data class CleanerResultItemUiState(
    val id: String = "",
    val selected: Boolean = false,
    val selectable: Boolean = true,
    val title: String = "",
    val titleResId: Int = -1,
    val description: String = "",
    val emptyItem: Boolean = true,
    val locked: Boolean = true,
    val expanded: Boolean = false,
    val parentExpanded: Boolean = false,
    val path: String = "",
    val packageName: String = "",
    val descriptionItem0: String = "",
    val descriptionItem1: String = "",
    val descriptionItem2: String = "",
    val descriptionItem3: String = "",
    val displayAsHeader: Boolean = false,
    val bytes: Long = 0L,
    val items: List<CleanerResultItem> = emptyList(),
    val selCount: Int = 0,
    val selSize: Long = 0L,
    val type: CleanerResultType = CleanerResultType.PATH,
    val expandable: Boolean = false,
    val md5: String = "",
    val notificationsDisabled: Boolean = false,
    var img: ImageBitmap? = null,
    val level: Int = 0,
    val visible: Boolean = true,
    // antivirus results
    val hasAntivirusResult: Boolean = false,
    val isSelected: Boolean = false,
    val isResultInfo: Boolean = false,
    val timeToAutoClose: Int = 0,
    val words: List<String> = emptyList(),
    val progress: Int = 0,
    val size: Long = 0L,
    val isLoading: Boolean = false,
    val processName: String = "",
)
