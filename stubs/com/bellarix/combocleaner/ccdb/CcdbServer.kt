/*
 * Stand-in for the malicious-site list (CCDB) download host, which cannot be had. It listens on
 * 127.0.0.1 and serves, under /ccdb/, files.json and one "pn_spam" list file, both built at start
 * from a plain domain list (pn_spam.txt beside this file): the list is encrypted with the key that
 * the app's own Base forms for the file (called at run time), and signed with a key pair made at
 * start, whose public key files.json carries with the signature and the SHA-256 of the list.
 */
package com.bellarix.combocleaner.ccdb

import com.bellarix.combocleaner.ccdb.model.FileModel
import com.bellarix.combocleaner.ccdb.model.FilesModel
import com.bellarix.combocleaner.utils.EncryptorHelper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json

class CcdbServer(listFile: File) {
    /** What is served, by file name. */
    val served = ConcurrentHashMap<String, String>()
    val requestCount = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val list = listFile.readLines().map { it.trim() }.filter { it != "" && !it.startsWith("#") }.joinToString("\n")
        val file = FileModel().apply {
            fileName = "pn_spam_1.dat"
            engineVersion = 1
            func = "pn_spam"
            hash = EncryptorHelper.get256Hash(list)
        }
        val key = Base::class.java.getDeclaredMethod("getKey", FileModel::class.java)
            .apply { isAccessible = true }.invoke(Reader(), file) as String
        val content = EncryptorHelper.encrypt(list, key)
        file.sig = Base64.getEncoder().encodeToString(Signature.getInstance("SHA256withRSA").run {
            initSign(keys.private)
            update(content.toByteArray(Charsets.UTF_8))
            sign()
        })
        served[file.fileName] = content
        served["files.json"] = Json.encodeToString(FilesModel.serializer(), FilesModel().apply {
            version = 1
            date = System.currentTimeMillis()
            pubkey = Base64.getEncoder().encodeToString(keys.public.encoded)
            files = listOf(file)
        })
        server.createContext("/ccdb/") { exchange ->
            requestCount.incrementAndGet()
            val body = served[exchange.requestURI.path.removePrefix("/ccdb/")]?.toByteArray(Charsets.UTF_8)
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let { out.write(it) } }
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    /** http://127.0.0.1:port/ccdb/, for the combocleaner.ccdbWebUrl setting. */
    val address: String get() = "http://127.0.0.1:${server.address.port}/ccdb/"
}
