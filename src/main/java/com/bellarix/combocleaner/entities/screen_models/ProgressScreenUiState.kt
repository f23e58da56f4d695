package com.bellarix.combocleaner.entities.screen_models

import com.bellarix.combocleaner.entities.CurrentItem

/**
 * These defaults, with progress at 0.0, are what reset() restores.
 */
data class ProgressScreenUiState(
    val progress : Double = 0.0, //  overall progress
    val title: String = "", // progress screen title
    val actionName: String = "", // operation name
    val actionDetails : CurrentItem = CurrentItem(), // current item
)
