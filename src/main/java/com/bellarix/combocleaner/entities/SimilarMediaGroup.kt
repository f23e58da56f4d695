/*
 * Holds a media group's id, null until assigned, and its directory path, empty by default.
 */
package com.bellarix.combocleaner.entities

class SimilarMediaGroup() {
    var id: Long? = null
    var dirPath: String = ""
}
