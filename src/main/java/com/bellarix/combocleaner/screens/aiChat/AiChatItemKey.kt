/*
 * An item key function that returns each index unchanged as its key.
 */
package com.bellarix.combocleaner.screens.aiChat

internal object AiChatItemKey : (Int) -> Any {
    override fun invoke(p1: Int): Any = p1
}
