/*
 * Serializable wrapper that holds a list of FileModel entries together with version, date and
 * pubkey fields.
 */
package com.bellarix.combocleaner.ccdb.model

import kotlinx.serialization.Serializable

@Suppress("unused")
@Serializable
class FilesModel {
    var version: Long = 0
    var date: Long = 0
    var pubkey: String = ""
    var files: List<FileModel> = ArrayList()
}
