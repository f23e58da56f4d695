package com.bellarix.combocleaner.entities

import com.bellarix.combocleaner.enums.CleanerResultType
import image.ResultImage

/**
 * Every field has a default, so the no-argument form is a placeholder with emptyItem and locked
 * true. img is a constructor var, so reassigning it changes equals and hashCode.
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
    var img: ResultImage? = null,
)
