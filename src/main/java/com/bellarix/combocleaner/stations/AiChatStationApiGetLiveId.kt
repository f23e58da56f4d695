/*
 * Stores the live chat id from a reply, or schedules a retry.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.utils.Run

internal class AiChatStationApiGetLiveId(
    private val callback: () -> Unit,
    private val retryLeft: Int?
) : (Map<String, Any?>) -> Unit {
    override fun invoke(json: Map<String, Any?>) {
        if (json.keys.contains("active_id")) {
            // A null active_id is stored as an empty string.
            val active_id: String = json["active_id"] as String? ?: ""
            AiChatStation.setLiveId(active_id)
            // The update time is kept in whole seconds.
            AiChatStation.lastIdUpdate = System.currentTimeMillis() / 1000
            // The callback runs only after the id and its timestamp are stored.
            callback()
        } else
            Run.after(500L, AiChatStationApiGetLiveIdRetry(callback, retryLeft))
    }
}
