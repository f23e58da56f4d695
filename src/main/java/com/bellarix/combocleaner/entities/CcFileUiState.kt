/*
 * Holds per-file flags; new entries start selected and not deleted.
 */
package com.bellarix.combocleaner.entities

data class CcFileUiState(
    var selected: Boolean = true,
    var deleted: Boolean = false
)
