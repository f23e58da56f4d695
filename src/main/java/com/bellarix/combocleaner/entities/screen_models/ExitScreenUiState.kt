/*
 * Holds an icon resource id, which defaults to the cleaned drawable, and two editable lines of
 * text.
 */
package com.bellarix.combocleaner.entities.screen_models

import com.bellarix.combocleaner.R

data class ExitScreenUiState(
    val icon: Int = R.drawable.ic_cleaned,
    var firstLineText: String = "",
    var secondLineText: String = ""
)
