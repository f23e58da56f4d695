/*
 * Tracks one AI chat conversation. Its chatId, title, live flag, status, scroll target and
 * transaction list live in one UI-state snapshot exposed as a StateFlow, and each property setter
 * publishes a copy with that field changed. The id, question, date, update and active fields are
 * plain fields outside the flow. Adding the first transaction also sets the title, and both add
 * and remove republish transactionCount so observers see the new size.
 */
package com.bellarix.combocleaner.entities.aiChat

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.AiChatTransactionStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet

class AiChatConversation(live: Boolean) {
    private val _uiState = MutableStateFlow(AiChatConversationUiState())
    val uiState: StateFlow<AiChatConversationUiState> = _uiState.asStateFlow()

    var id: Long = -1
    var chatId: String
        get() = _uiState.value.chatId
        set(value) = _uiState.update { it.copy(chatId = value) }
    var update: String = ""

    var question: String = ""
    /**
     * Unix time in seconds, the same unit transCountInLast24H and the history grouping compare
     * against.
     */
    var date: Long = System.currentTimeMillis()/1000
    var title: String
        get() = _uiState.value.title
        set(value) = _uiState.update { it.copy(title = value) }
    var live: Boolean
        get() = _uiState.value.live
        set(value) = _uiState.update { it.copy(live = value) }
    var status: AiChatTransactionStatus
        get() = _uiState.value.status
        set(value) = _uiState.update { it.copy(status = value) }
    var scrollTarget: String
        get() = _uiState.value.scrollTarget
        set(value) = _uiState.update { it.copy(scrollTarget = value) }
    var active: Boolean = false

    init {
        date = System.currentTimeMillis()/1000
        // Going through the setter writes the constructor flag into the state snapshot rather than
        // into a separate field.
        this.live = live
    }

    // Title is the first three words of the question, or a fixed label for image questions
    private fun setTitle(transaction: AiChatTransaction){
        if (transaction.image == null) {
            // For example, "Fix  my phone now" splits into "Fix", "", "my", "phone", "now"; the
            // blanks are dropped, giving the title "Fix my phone".
            val t = transaction.question.split(" ").filter { r -> r!="" }.take(3)
            title = t.joinToString(separator = " ")
        } else {
            title = DemoApp.getResString(R.string.ImageAnalisis)
        }
    }

    fun addTransaction(transaction: AiChatTransaction){
        transaction.conversation = this
        _uiState.updateAndGet {
            // The title is chosen only when the list is empty before this add.
            if  (it.transactions.any() == false){
                setTitle(transaction)
            }
            // An equal transaction already present is not added a second time.
            if (!it.transactions.any { t -> t == transaction }) {
                it.transactions.add(transaction)
            }
            // The list is the same object, so the copied count is what makes the new state differ.
            it.copy(transactionCount = it.transactions.count())
        }
    }

    fun removeTransaction(transaction: AiChatTransaction){
        _uiState.updateAndGet {
            it.transactions.removeAll{ t -> t == transaction }
            it.copy(transactionCount = it.transactions.count())
        }
    }

    /**
     * Counts transactions whose date is under 86400 seconds before now; one stamped 90000 seconds
     * ago is left out.
     */
    fun transCountInLast24H(): Int{
        var ret = 0
        val timestamp = System.currentTimeMillis() / 1000

        _uiState.updateAndGet {
            var count = 0
            it.transactions.forEach { tran ->
                val diff = timestamp - tran.date
                if (diff < 86400) {
                    count ++
                }
            }
            ret = count
            // The state comes back unchanged, so the count is read without altering the flow.
            it
        }

        return ret
    }

}
