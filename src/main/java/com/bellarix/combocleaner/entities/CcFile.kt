/*
 * Holds a file's metadata, plus a state flow of selection and deletion flags that observers can
 * collect. Both setDeleted and the selected setter change the flags through update and copy, so
 * each change emits a new CcFileUiState.
 */
package com.bellarix.combocleaner.entities

import android.net.Uri
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

open class CcFile {
    var title: String = ""
    var path: String = ""
    var bytes: Long = 0
    var bytesString: String = ""
    var modificationDate: Long = 0
    var dateAdded: Long = 0
    var hash: String = ""
    var file: File? = null
    var uri: Uri? = null

    private val _uiState = MutableStateFlow(CcFileUiState())
    val uiState = _uiState.asStateFlow()

    fun setDeleted(){
        _uiState.update {
            it.copy(
                deleted = true
            )
        }
    }

    /**
     * The getter reads the flow's current value, so a new CcFile reports selected as true.
     */
    var selected: Boolean
        get() = _uiState.value.selected
        set(selected) = _uiState.update {
            it.copy(
                selected = selected
            )
        }
}
