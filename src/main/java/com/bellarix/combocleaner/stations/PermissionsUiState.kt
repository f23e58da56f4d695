/*
 * Holds the flags for a permissions screen and dialog as one immutable value; only storage_granted
 * is nullable and starts as null.
 */
package com.bellarix.combocleaner.stations

data class PermissionsUiState(
    val showDialog: Boolean = false,
    val showScreen: Boolean = false,
    val usage_granted: Boolean = false,
    val storage_granted: Boolean? = null,
    val accessibility_granted: Boolean = false,
    val notifications_granted: Boolean = false,
    val isLoading: Boolean = false
)
