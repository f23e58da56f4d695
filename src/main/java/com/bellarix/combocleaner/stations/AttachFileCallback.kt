/*
 * Handles the result of a file-picker activity. It turns the returned Uri into a CcFile with its
 * size and name, then appends it to a copy of SupportStation's attachment list. It passes that
 * list to countAttachmentsSize, and stores a validated copy of the state with the new list and
 * result.
 */
package com.bellarix.combocleaner.stations

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResult
import com.bellarix.combocleaner.entities.CcFile
import com.bellarix.combocleaner.extensions.fileName
import com.bellarix.combocleaner.extensions.fileSize
import kotlinx.coroutines.flow.update

class AttachFileCallback(
  private val ctx: Context
) : (ActivityResult) -> Unit {
  override fun invoke(actRes: ActivityResult) {
    // A cancelled or failed pick, or a result without a Uri, leaves the state untouched.
    if (actRes.resultCode != Activity.RESULT_OK) return
    val uri = actRes.data?.data ?: return

    val ccFile = CcFile()
    ccFile.uri = uri
    ccFile.bytes = uri.fileSize(ctx)
    ccFile.title = uri.fileName(ctx)

    // A mutable copy is built so the current state's list itself is never modified.
    val newList = SupportStation._uiSupportState.value.attacheFiles.toMutableList()
    newList.add(ccFile)
    val remaining = SupportStation.countAttachmentsSize(newList)

    SupportStation._uiSupportState.update {
      SupportStation.validated(
        it.copy(
          attacheFiles = newList,
          attSizeRemaining = remaining
        )
      )
    }
  }
}
