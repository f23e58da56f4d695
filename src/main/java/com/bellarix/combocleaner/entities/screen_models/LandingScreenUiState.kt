/*
 * Default landing content: the cleaned icon, empty title and description, and bottom spacing
 * turned on.
 */
package com.bellarix.combocleaner.entities.screen_models

import com.bellarix.combocleaner.R

data class LandingScreenUiState(
    val icon : Int = R.drawable.ic_cleaned,
    val title : String = "",
    val description: String = "",
    val contentBottomSpacing: Boolean = true
)
