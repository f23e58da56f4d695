/*
 * Serializable record of one file's fields; the defaults make every property optional when
 * kotlinx.serialization decodes it.
 */
package com.bellarix.combocleaner.ccdb.model

import kotlinx.serialization.Serializable

@Suppress("unused")
@Serializable
class FileModel {
    var fileName: String = ""
    var engineVersion: Long = 0
    var func: String = ""
    var sig: String = ""
    var hash: String = ""
}
