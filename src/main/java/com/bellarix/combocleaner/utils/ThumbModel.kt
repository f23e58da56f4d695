package com.bellarix.combocleaner.utils

import android.os.CancellationSignal

/**
 * A thumbnail load of ThumbLoader; cancellation stops it.
 */
data class ThumbModel(
    val id: Int,
    val cancellation: CancellationSignal?
)
