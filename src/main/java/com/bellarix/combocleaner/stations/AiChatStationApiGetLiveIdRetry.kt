/*
 * Repeats the live-id request, one retry fewer.
 */
package com.bellarix.combocleaner.stations

internal class AiChatStationApiGetLiveIdRetry(
    private val callback: () -> Unit,
    private val retryLeft: Int?
) : () -> Unit {
    override fun invoke() {
        // A null retry count stays null after minus(1).
        AiChatStation.api_getLiveId(callback, retryLeft?.minus(1))
    }
}
