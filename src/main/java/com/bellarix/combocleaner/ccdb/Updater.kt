/*
 * Refreshes the local cache from the remote index at most once per 23 hours, downloading only a
 * newer version and only the files this engine version can handle.
 */
package com.bellarix.combocleaner.ccdb

import com.bellarix.combocleaner.utils.EncryptorHelper
import java.time.Duration

class Updater: Base() {
    private val _noUpdateSpan = Duration.ofHours(23)

    fun update() {
        try {
            val currentVDataJson = getLocalFilesJson()
            val currentVData = deserializeFilesJson(currentVDataJson)
            val currentVDate = currentVData?.let { it.date } ?: 0L

            val timeStamp = System.currentTimeMillis()
            // The stored date is compared with the current time in milliseconds, and a missing
            // local index counts as date 0, so that case always goes on to check the remote index.
            if (timeStamp - currentVDate < _noUpdateSpan.toMillis()) {
                return
            }

            val newVDataJson = getRemoteFilesJson()
            val newVData = deserializeFilesJson(newVDataJson)
                ?: return

            val currentVersion = currentVData?.let { it.version } ?: 0L
            val newVersion = newVData.version
            if (currentVData != null && currentVersion >= newVersion) {
                return
            }

            val remoteFiles = newVData.files
            if (remoteFiles.isEmpty()) {
                return
            }

            // A bad signature returns from update() entirely, so the new index is not saved and
            // the next call retries, while a hash mismatch only skips that one file.
            remoteFiles.filter { f -> f.engineVersion <= engineVersion }.forEach {
                val newFileContent = getRemoteFileJson(it.fileName)

                if (!isFileValid(newVData, it, newFileContent)) {
                    return
                }

                val decryptedFileContent = getDecryptedFileContent(newFileContent, it)
                if (it.hash == EncryptorHelper.get256Hash(decryptedFileContent)) {
                    saveJsonFile(it.fileName, newFileContent)
                }
            }

            saveJsonFile(jsonFilesName, newVDataJson)
        }
        catch (_: Exception) { }
    }
}
