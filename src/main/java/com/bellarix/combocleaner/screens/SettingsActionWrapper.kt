/*
 * Wraps a no-argument action and runs it unchanged on each invocation.
 */
package com.bellarix.combocleaner.screens

internal class SettingsActionWrapper(
    private val action: () -> Unit
) : () -> Unit {

    override fun invoke() = action()
}
