/*
 * Keeps a cache of downloaded, encrypted data files in an updates folder under the app's data
 * directory, along with an index file that lists them. Subclasses read the index locally or
 * remotely and decode it into a FilesModel. Each file's signature is checked against the index's
 * public key, then the file is decrypted with a key derived from its hash. File names are confined
 * to the updates folder, and read or parse failures come back as empty strings or null.
 */
package com.bellarix.combocleaner.ccdb

import com.bellarix.combocleaner.Constants
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.ccdb.model.FileModel
import com.bellarix.combocleaner.ccdb.model.FilesModel
import com.bellarix.combocleaner.utils.EncryptorHelper
import com.bellarix.combocleaner.utils.RSAHelper
import com.bellarix.combocleaner.utils.WebClient
import kotlinx.serialization.json.Json
import java.io.File
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Paths

abstract class Base {
    private val _updatesPath = DemoApp.applicationInfo().dataDir + "/updates"
    var jsonFilesName = "files.json"
    private val _filesJsonPath = _updatesPath + "/" + jsonFilesName
    val engineVersion = 1

    private fun buildKeyPrefix(): String {
        // Placeholder for the key prefix
        return "KEY_PREFIX_PLACEHOLDER"
    }

    /**
     * Builds the key from the prefix plus the hash characters at the eight listed positions, in
     * that order, so the hash must be at least 56 characters long or indexing throws.
     */
    private fun getKey(fileModel: FileModel): String {
        // Appends selected characters of the file hash to the key prefix
        val keyChars = listOf(4, 14, 19, 23, 38, 41, 42, 55)
        var result = buildKeyPrefix()
        keyChars.forEach { i -> result += fileModel.hash[i] }

        return result
    }

    /**
     * Canonicalizes the name against the updates folder and returns null when it resolves to the
     * folder itself or anywhere outside it, e.g. "../files.json".
     */
    private fun resolveUpdatesFile(fileName: String): File? {
        val base = File(_updatesPath).canonicalFile
        val target = File(base, fileName).canonicalFile
        if (target == base || !target.toPath().startsWith(base.toPath())) {
            return null
        }

        return target
    }

    /**
     * A missing file or any read error yields an empty string.
     */
    private fun readAllFromFile(path: String): String {
        try {
            if (!File(path).exists()) {
                return ""
            }

            val target = File(path)
            return InputStreamReader(target.inputStream(), Charsets.UTF_8).use { it.readText() }
        } catch (_: Exception) { }

        return ""
    }

    /**
     * Empty or malformed JSON gives null instead of an exception.
     */
    fun deserializeFilesJson(json: String): FilesModel? {
        try {
            if (json == "") {
                return null
            }

            val result = Json.decodeFromString<FilesModel>(json)

            return result
        }
        catch (_: Exception) { }

        return null
    }

    fun getDecryptedFileContent(fileContent: String, fileModel: FileModel): String {
        return EncryptorHelper.decrypt(fileContent, getKey(fileModel))
    }

    fun getLocalFileJson(fileName: String): String {
        val target = resolveUpdatesFile(fileName) ?: return ""
        return readAllFromFile(target.path)
    }

    fun getLocalFilesJson(): String {
        return readAllFromFile(_filesJsonPath)
    }

    fun getRemoteFileJson(fileName: String): String {
        return WebClient.getString(Constants.ccdbWebUrl + fileName)
    }

    fun getRemoteFilesJson(): String {
        return getRemoteFileJson("files.json")
    }

    fun isFileValid(remoteFilesModel: FilesModel, remoteFile: FileModel, fileContent: String): Boolean {
        return RSAHelper.verify(fileContent, remoteFile.sig, remoteFilesModel.pubkey)
    }

    /**
     * Empty content writes nothing, the folder is created first, and a name resolving outside it
     * throws.
     */
    fun saveJsonFile(fileName: String, fileContent: String) {
        if (fileContent == "") {
            return
        }

        Files.createDirectories(Paths.get(_updatesPath))

        val target = resolveUpdatesFile(fileName)
            ?: throw IllegalArgumentException("Invalid file name: $fileName")
        target.writeBytes(fileContent.toByteArray(Charsets.UTF_8))
    }
}
