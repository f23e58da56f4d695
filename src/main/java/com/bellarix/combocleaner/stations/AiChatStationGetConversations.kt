/*
 * A no-argument callable whose invoke does nothing.
 */
package com.bellarix.combocleaner.stations

internal object AiChatStationGetConversations : () -> Unit {
    override fun invoke() {
    }
}
