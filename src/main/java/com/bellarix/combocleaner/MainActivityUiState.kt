/*
 * Immutable UI state for the main activity. It defaults to non-premium, BOOK orientation and
 * testParam 0, and changes are made through copy.
 */
package com.bellarix.combocleaner

import com.bellarix.combocleaner.enums.CcOrientation

data class MainActivityUiState(
    val premium:Boolean=false,
    val orientation:CcOrientation = CcOrientation.BOOK,
    val testParam:Int = 0
)
