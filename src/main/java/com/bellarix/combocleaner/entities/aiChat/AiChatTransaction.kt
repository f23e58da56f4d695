/*
 * Models one AI chat question-and-answer exchange and plays its answer back chunk by chunk. The
 * answer, image, question and status properties live in a state flow that the UI can collect. The
 * question constructor copies and encodes the image, then starts feedAnswer, a self-rescheduling
 * loop that shows a dots placeholder until chunks arrive and then appends one chunk every 60 ms.
 * updateChunks and splitAndAddAsChunks supply the chunks, and the loop stops only after every
 * chunk is shown and status is API_FINISHED.
 */
package com.bellarix.combocleaner.entities.aiChat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.AiChatTransactionStatus
import com.bellarix.combocleaner.utils.Run
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.io.ByteArrayOutputStream
import java.util.UUID

class AiChatTransaction {

    /**
     * Each setter below writes through update with copy, so every change emits a new state to
     * uiState collectors.
     */
    private val _uiState = MutableStateFlow(AiChatTransactionUiState())

    val uiState: StateFlow<AiChatTransactionUiState> = _uiState.asStateFlow()

    var conversation: AiChatConversation? = null

    var id: Long = -1L
    var conversationId: Long = -1L
    var date: Long = System.currentTimeMillis() / 1000
    var imageBase64: String = ""

    var answer: String
        get() = _uiState.value.answer
        set(value) {
            _uiState.update { currentState ->
                currentState.copy(answer = value)
            }
        }

    var image: android.graphics.Bitmap?
        get() = _uiState.value.image
        set(value) {
            _uiState.update { currentState ->
                currentState.copy(image = value)
            }
        }

    var question: String
        get() = _uiState.value.question
        set(value) {
            _uiState.update { currentState ->
                currentState.copy(question = value)
            }
        }

    var status: AiChatTransactionStatus
        get() = _uiState.value.status
        set(value) {
            _uiState.update { currentState ->
                currentState.copy(status = value)
            }
        }

    var response: String = ""
    /**
     * Index of the next chunk that feedAnswer will append.
     */
    private var chunkIdx: Int = 0
    private var chunks: MutableList<String> = ArrayList()

    var viewId: String = ""
    var tokensUsed: Boolean = false


    constructor(id: Long) {
        this.id = id
    }

    constructor(question: String, bitmap: Bitmap?) {
        this.question = question
        date = System.currentTimeMillis() / 1000
        resizeImage(bitmap)
        feedAnswer()
    }


    fun initImageFromBase64(){
        if (imageBase64.isBlank()) return
        // Strips the data URI prefix that getBase64 adds before decoding the payload.
        val imageBytes = Base64.decode(imageBase64.replace("data:image/png;base64,", ""), Base64.DEFAULT)
        image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    }

     fun updateChunks(iChunk: List<String>){
        val mList = iChunk.toMutableList()
        // The swap is queued on the same main-thread runner that schedules the feedAnswer ticks.
        Run.launchOnMainThread {
            chunks = mList
        }
     }

    private fun feedAnswer() {
        if (chunks.isEmpty()){
            val resString = DemoApp.getResString(R.string.AiChatGanerating)
            // Placeholder tick every 500 ms: with a 10-character resource text, dots are added
            // until answer is 13 characters long, then it resets to the bare text.
            answer = if (answer.length < (resString.length + 3)) {
               answer + "."
            } else {
                resString
            }
            conversation?.scrollTarget = UUID.randomUUID().toString()
            Run.launchOnMainThreadAfter(500) {
                feedAnswer()
            }
        }else{
            if (chunks.size > chunkIdx){
                // The first real chunk replaces the placeholder rather than extending it.
                if (chunkIdx == 0)
                    answer = ""
                answer += chunks[chunkIdx].toString()
                chunkIdx ++
                conversation?.scrollTarget = UUID.randomUUID().toString()
                Run.launchOnMainThreadAfter(60) {
                    feedAnswer()
                }
            }else{
                // When all chunks are shown, the answer finishes only once status is API_FINISHED;
                // otherwise it polls again in 60 ms for more chunks.
                if ((status == AiChatTransactionStatus.API_FINISHED) && (chunks.size == chunkIdx)){
                    status = AiChatTransactionStatus.FINISHED
                    date = System.currentTimeMillis() / 1000
                    conversation?.status = AiChatTransactionStatus.FINISHED
                    // The conversation is saved only when tokensUsed is set.
                    if (tokensUsed) {
                        Run.launch {
                            conversation?.let { DemoApp.dbHandler()?.save(it) }
                        }
                    }
                }else{
                    Run.launchOnMainThreadAfter(60) {
                        feedAnswer()
                    }
                }
            }
        }
    }

    fun splitAndAddAsChunks(text: String) {
        // For example, "Hi there" gives "Hi " and "there ", so appended words stay separated by
        // spaces.
        val words = text.split(" ").map { it + " " }
        Run.launchOnMainThread {
            chunks.addAll(words)
        }
    }

     private fun getBase64(): String{
        val i = image
        if (i == null) return ""
        val byteArrayOutputStream = ByteArrayOutputStream()
        i.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        return "data:image/png;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT)
    }


    private fun resizeImage(bitmap: Bitmap?) {

        // Create a copy of the bitmap
        val config = bitmap?.config
        // With no bitmap or a null config, image and imageBase64 stay unchanged.
        if (bitmap == null || config == null) return

        // This makes a mutable copy at the same size, and nothing is scaled.
        val bmp = bitmap.copy(config, true)

        image = bmp
        // This must follow the image assignment, since getBase64 encodes the current image.
        imageBase64 = getBase64()
    }
}
