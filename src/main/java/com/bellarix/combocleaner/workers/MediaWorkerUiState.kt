/*
 * Holds the media work's UI state, which is only whether it is running.
 */
package com.bellarix.combocleaner.workers

data class MediaWorkerUiState(
    val running: Boolean = false
)
