package com.bellarix.combocleaner.stations

import android.content.Intent
import android.graphics.Bitmap
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.entities.aiChat.AiChatHistoryFactory
import com.bellarix.combocleaner.entities.aiChat.AiChatConversation
import com.bellarix.combocleaner.entities.aiChat.AiChatTransaction
import com.bellarix.combocleaner.enums.AiChatTransactionStatus
import com.bellarix.combocleaner.stations.license.AppType
import com.bellarix.combocleaner.stations.license.LicenseStation
import com.bellarix.combocleaner.utils.Run
import com.bellarix.combocleaner.utils.SharedPreferences
import com.bellarix.combocleaner.utils.WebClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * AI chat: questions (optionally with a picture) go to the chat service of the live conversation,
 * the answer comes back in chunks; a daily quota (free / trial / premium, from the settings) limits
 * the questions of the last 24 hours.
 *
 * Requests to Constants.aiChatWebUrl (through WebClient.aiChatPost) carry "action":
 * "get_live_id" -> reply "active_id"; "ask" with "chat_id", "question", "image" (data URL or "")
 * and "get_chunk" with "chat_id" -> reply "generating" (Boolean) and "answer" (the answer so far).
 */
object AiChatStation {
    // A live id older than this (seconds) is asked for again before a question.
    private const val LIVE_ID_MAX_AGE = 600L
    private const val LIVE_ID_RETRIES = 3

    private val _uiState = MutableStateFlow(AiChatStationUiState())
    val uiState: StateFlow<AiChatStationUiState> = _uiState.asStateFlow()

    private var conversations: MutableList<AiChatConversation> = mutableListOf()

    /** Seconds of the last live-id answer. */
    var lastIdUpdate: Long = 0L

    /** The conversation the chat service continues (its chatId is the service's active id). */
    var live: AiChatConversation = _uiState.value.active

    var active: AiChatConversation
        get() = _uiState.value.active
        set(value) {
            _uiState.update { it.copy(active = value) }
        }

    val quota: Int
        get() = when {
            MainActivity.mainActivityUiState.value.premium -> SharedPreferences.aiTransactionsQuotaPremium
            LicenseStation.appType == AppType.TRIAL -> SharedPreferences.aiTransactionsQuotaTrial
            else -> SharedPreferences.aiTransactionsQuotaFree
        }

    val quotaUsed: Int
        get() = (listOf(active) + conversations).distinctBy { it.id }.sumOf { it.transCountInLast24H() }

    private fun updateQuota() {
        val used = quotaUsed
        val max = quota
        _uiState.update { it.copy(quotaStr = "$used/$max", quotaExceeded = used >= max) }
    }

    fun getConversations() {
        conversations = (DemoApp.dbHandler()?.getAiChatConversations() ?: listOf()).toMutableList()
        _uiState.update { it.copy(history = AiChatHistoryFactory().groupHistory(conversations)) }
        updateQuota()
        api_getLiveId(AiChatStationGetConversations, LIVE_ID_RETRIES)
    }

    fun showQuotaExceededAlert() {
        Run.launchOnMainThread(AiChatStationShowQuotaExceededAlert)
    }

    fun ask(question: String, bitmap: Bitmap?) {
        updateQuota()
        if (_uiState.value.quotaExceeded) {
            showQuotaExceededAlert()
            return
        }
        val trans = AiChatTransaction(question, bitmap)
        active.addTransaction(trans)
        updateQuota()
        if (System.currentTimeMillis() / 1000 - lastIdUpdate > LIVE_ID_MAX_AGE) {
            api_getLiveId(AiChatStationAsk(trans), LIVE_ID_RETRIES)
        } else {
            Run.launch(AiChatStationAsk(trans))
        }
    }

    fun attacheFile(question: String) {
        val activity = DemoApp.activity ?: return
        val intent = Intent(Intent.ACTION_PICK).setType("image/*")
        Run.launchOnMainThread {
            activity.launchIntent(AiChatStationAttacheFile(question)).launch(intent)
        }
    }

    fun switchOnChat(conversation: AiChatConversation) {
        active = conversation
    }

    fun setActiveConversation(conversation: AiChatConversation) {
        active = conversation
    }

    /**
     * The conversation with this id becomes the live one: a known one, else the one that has no id
     * yet (a new chat), else a new conversation.
     */
    fun setLiveId(id: String) {
        if (live.chatId == id) return
        val conversation = conversations.firstOrNull { it.chatId == id }
            ?: (conversations + active).firstOrNull(AiChatStationSetLiveId)
            ?: AiChatConversation(true)
        conversation.chatId = id
        if (conversation !in conversations) conversations.add(conversation)
        live.live = false
        conversation.live = true
        live = conversation
    }

    fun api_getLiveId(callback: () -> Unit, retryLeft: Int?) {
        if (retryLeft != null && retryLeft < 0) {
            callback()
            return
        }
        WebClient.aiChatPost(mapOf("action" to "get_live_id")) {
            AiChatStationApiGetLiveId(callback, retryLeft)(it ?: emptyMap())
        }
    }

    fun api_ask(trans: AiChatTransaction) {
        WebClient.aiChatPost(
            mapOf(
                "action" to "ask",
                "chat_id" to live.chatId,
                "question" to trans.question,
                "image" to trans.imageBase64
            )
        ) {
            AiChatStationApiAsk(trans)(it ?: emptyMap())
        }
    }

    fun api_getChunk(trans: AiChatTransaction) {
        WebClient.aiChatPost(mapOf("action" to "get_chunk", "chat_id" to live.chatId)) {
            AiChatStationApiGetChunk(trans)(it ?: emptyMap())
        }
    }

    /**
     * Feeds the answer so far as word chunks; while the service is still generating, the next
     * chunk is asked for half a second later.
     */
    fun handle_ask_response(json: Map<String, Any?>, trans: AiChatTransaction) {
        val answer = json["answer"] as? String ?: ""
        trans.updateChunks(answer.split(" ").filter { it.isNotEmpty() }.map { "$it " })
        trans.tokensUsed = true
        if (json["generating"] == true) {
            Run.after(500, AiChatStationHandleAskResponse(trans))
        } else {
            trans.status = AiChatTransactionStatus.API_FINISHED
            updateQuota()
        }
    }
}
