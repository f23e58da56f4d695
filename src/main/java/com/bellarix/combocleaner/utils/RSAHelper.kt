/*
 * Checks a SHA256withRSA signature over a string. The public key arrives as Base64 X.509 bytes and
 * the signature as standard Base64. The public verify builds the key, then the private overload
 * feeds in the data's bytes and checks the decoded signature. Empty inputs return false, while
 * malformed Base64 or key bytes throw.
 */
package com.bellarix.combocleaner.utils

import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object RSAHelper {

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
    private fun verify(data: String, sign: String, key: PublicKey?): Boolean {
        if (data == "" || sign == "" || key == null) return false
        val signature = Signature.getInstance("SHA256withRSA")
        signature.initVerify(key)

        // Kotlin's toByteArray defaults to UTF-8, so the signature must have been made over the
        // string's UTF-8 bytes.
        signature.update(data.toByteArray())
        // The basic decoder rejects URL-safe Base64 characters and throws IllegalArgumentException
        // on them.
        return signature.verify(Base64.getDecoder().decode(sign))
    }

    /**
     * Key decoding or parsing errors propagate to the caller as exceptions rather than a false
     * result.
     */
    fun verify(data: String, sign: String, publicKey: String): Boolean {
        if (data == "" || sign == "" || publicKey == "") return false
        val keyBytes: ByteArray = Base64.getDecoder().decode(publicKey)
        val keySpec = X509EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance("RSA")
        val key = keyFactory.generatePublic(keySpec)
        return verify(
            data,
            sign,
            key
        )
    }
}
