package com.bellarix.combocleaner.screens

private object TopBarBuyAction : () -> Unit {
    override fun invoke() {
        // Delegates directly to openBuyScreen with no checks or state of its own.
        openBuyScreen()
    }
}
