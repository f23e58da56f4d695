/*
 * Holds one AI chat question with its answer, optional image and status; a new entry starts as
 * REQUESTED, with the answer taken from a string resource.
 */
package com.bellarix.combocleaner.entities.aiChat

import android.graphics.Bitmap
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.AiChatTransactionStatus

data class AiChatTransactionUiState(

    val question: String = "",

    var answer: String = DemoApp.getResString(R.string.AiChatGanerating),

    var image: Bitmap? = null,

    var status: AiChatTransactionStatus = AiChatTransactionStatus.REQUESTED,

    )
