/*
 * A no-op action for the start button; invoking it does nothing.
 */
package com.bellarix.combocleaner.screens

internal object StartComboButtonEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
