/*
 * Loads the locally cached files for one function, keeps only those whose signature and
 * post-decryption hash both check out, and exposes the browser-notification list as unique lines.
 */
package com.bellarix.combocleaner.ccdb

import com.bellarix.combocleaner.utils.EncryptorHelper

class Reader : Base() {
    /**
     * Entries failing either check are silently skipped, and a missing index or no matching
     * entries gives an empty list.
     */
    private fun getFuncContent(func: String): MutableList<String> {
        val result = mutableListOf<String>()
        val filesJson = getLocalFilesJson()
        val filesModel = deserializeFilesJson(filesJson)

        filesModel?.let{ fs ->
            fs.files?.let{ filesList ->
                if (filesList.isNotEmpty()) {
                    filesList.filter { f -> f.func == func }.forEach {
                        val fileContent = getLocalFileJson(it.fileName)
                        if (isFileValid(fs, it, fileContent)) {
                            val decryptedFileContent = getDecryptedFileContent(fileContent, it)
                            if (it.hash == EncryptorHelper.get256Hash(decryptedFileContent)) {
                                result.add(decryptedFileContent)
                            }
                        }
                    }
                }
            }
        }

        return result
    }

    private fun getLines(list: List<String>): List<String> {
        return list.flatMap { item -> item.split("\n") }
    }

    /**
     * Splits on "\n" and removes duplicates while keeping first-seen order, so ["a\nb", "b\nc"]
     * becomes [a, b, c].
     */
    fun getBrowserNotifications(): List<String> {
        return getLines(getFuncContent("pn_spam")).toSet().toList()
    }
}
