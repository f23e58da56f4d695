/*
 * A top bar action that delegates to openBuyScreen when invoked.
 */
package com.bellarix.combocleaner.screens

internal object TopBarBuyAction : () -> Unit {
    override fun invoke() {
        openBuyScreen()
    }
}
