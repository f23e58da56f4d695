/*
 * Turns a picked file into a 500-size thumbnail and asks the stored question with it.
 */
package com.bellarix.combocleaner.stations

import android.app.Activity
import androidx.activity.result.ActivityResult
import com.bellarix.combocleaner.entities.MediaFile

internal class AiChatStationAttacheFile(private val question: String) :
    (ActivityResult) -> Unit {
    override fun invoke(it: ActivityResult) {
        if (it.resultCode == Activity.RESULT_OK) {
            it.data?.data?.let { uri ->
                val file = MediaFile()
                file.uri = uri
                // If the result is not OK, the intent has no uri or no thumbnail comes back,
                // nothing is asked.
                file.getThumbBitMap(500)?.let { thumb ->
                    AiChatStation.ask(question, thumb)
                }
            }
        }
    }
}
