/*
 * Wraps JNCryptor's password-based AES-256 encryption as Base64 text, and computes SHA-256 digests
 * as lowercase hex.
 */
package com.bellarix.combocleaner.utils

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64
import org.cryptonode.jncryptor.AES256JNCryptor

object EncryptorHelper {
    fun encrypt(data: String, pass: String): String {
        val cryptor = AES256JNCryptor()
        val plainTextBytes = data.toByteArray(Charsets.UTF_8)
        val password = pass.toCharArray()
        val cipherText = cryptor.encryptData(plainTextBytes, password)
        // The result is Base64 of the JNCryptor ciphertext, which is the input decrypt expects.
        return Base64.getEncoder().encodeToString(cipherText)
    }

    fun decrypt(data: String, pass: String): String {
        // Empty input returns empty output without decoding, and an empty or null decryption
        // result also yields an empty string.
        if (data == "") return ""
        val cipherText = Base64.getDecoder().decode(data)
        val cryptor = AES256JNCryptor()
        val decryptedData = cryptor.decryptData(cipherText, pass.toCharArray())
        if (decryptedData != null && decryptedData.isNotEmpty()) return String(decryptedData, Charsets.UTF_8)
        return ""
    }

    @Throws(NoSuchAlgorithmException::class)
    fun get256Hash(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        var ret = ""
        // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
        bytes.forEach { ret = "$ret${String.format("%02x", it)}" }
        return ret
    }
}
