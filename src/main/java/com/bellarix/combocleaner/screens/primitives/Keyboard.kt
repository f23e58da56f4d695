package com.bellarix.combocleaner.screens.primitives

/**
 * Soft keyboard visibility, as keyboardAsState reports it.
 */
enum class Keyboard {
    Opened, Closed
}
