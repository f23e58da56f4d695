package com.bellarix.combocleaner.utils

import com.lantavia.scanner.Scanner

/**
 * The scanner SDK; null until Initializer.initSdk has initialized it with the licence from the
 * settings.
 */
object BdHelper {
    val scanner: Scanner?
        get() = if (Scanner.isInitialized()) Scanner.getInstance() else null
}
