package com.bellarix.combocleaner.screens

/** Advances buyScreenIndex by one. */
internal object IncrementBuyScreenIndexAction : () -> Unit {
    override fun invoke() {
        // There is no upper bound here; OpenBuyScreenAction resets the index to zero.
        buyScreenIndex += 1
    }
}
