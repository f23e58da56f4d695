/*
 * Handles the app's web traffic: outgoing payloads are serialized, encrypted with a key rebuilt in
 * code and posted through NetworkAsyncCall, and replies go through decryptResponse, which checks
 * an RSA signature before decrypting and parsing the data into a map. Both keys are recomputed
 * from fixed arithmetic on every call instead of being stored. Callbacks get an empty map when a
 * reply is blank, cannot be parsed as JSON or fails verification.
 */
package com.bellarix.combocleaner.utils

import android.content.Intent
import android.net.TrafficStats
import android.net.Uri

import com.bellarix.combocleaner.Constants
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.EmailModel
import com.bellarix.combocleaner.extensions.toMap

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import java.io.IOException
import java.net.URL

import org.json.JSONObject

object WebClient {

    // <editor-fold desc="public">

    /** Do a AI Chat POST operation.
     * @param json Data that is serialized, encrypted and sent.
     * @param callback Supply a function to handle content from the server.
     */
    fun aiChatPost(json: Map<String, Any?>, callback: (Map<String, Any?>) -> Unit) {
        var serializedJson = JSONObject(json).toString()
        // The payload is encrypted, the aux key is appended to the ciphertext, and the combined
        // string is encrypted again, so the aux key is sent only inside the outer layer.
        serializedJson = EncryptorHelper.encrypt(serializedJson, getCipherKey())
        val fingerprint = getAuxKey()
        serializedJson = serializedJson + fingerprint
        serializedJson = EncryptorHelper.encrypt(serializedJson, getCipherKey())

        NetworkAsyncCall.post(Constants.aiChatWebUrl, serializedJson) { response ->
            decryptResponse(response, callback)
        }
    }

    /** Download a string (blocking). */
    @Throws(IOException::class)
    fun getString(urlString: String): String {
        // Tags this thread's socket traffic so TrafficStats can attribute it; the call blocks, so
        // it must not run on the main thread.
        TrafficStats.setThreadStatsTag(1)
        val url = URL(urlString)
        // use closes the stream even if reading throws; the whole body is held in memory and
        // decoded as UTF-8.
        return url.openStream().use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /** Get settings from the web service.
     * @param callback Supply a function to handle content from the server.
     */
    fun getSettings(callback: (Map<String, Any?>) -> Unit) {
        // The request body is just the encrypted aux key; the settings come back through the same
        // verify-then-decrypt path.
        NetworkAsyncCall.post("${Constants.servicesWebUrl}/settings/settings_android.php",
            EncryptorHelper.encrypt(getAuxKey(), getCipherKey())) { response ->
            decryptResponse(response, callback) }
    }

    /** Open a [urlString] in the default browser. */
    fun openUrlInBrowser(urlString: String) {
        // The browser launch is deferred through Run.after instead of running inline.
        Run.after(1) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlString)).apply {
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity be called from a context that is
                    // not an Activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                DemoApp.context?.startActivity(intent)
            } catch (_: Exception) {
                ToastHelper.showToast(DemoApp.getResString(R.string.NoInternetBrowserDetected))
            }
        }
    }

    /** Send an encrypted and serialized [model] to the support service. */
    fun sendEmail(model: EmailModel) {
        val json = Json {
            // encodeDefaults makes properties left at their default values appear in the JSON as
            // well.
            encodeDefaults = true
        }
        var serializedModel = json.encodeToString(model)
        serializedModel = EncryptorHelper.encrypt(serializedModel, getCipherKey())
        Run.launch {
            NetworkAsyncCall.post(
                "${Constants.servicesWebUrl}/support/sendEmail.php",
                serializedModel) { }
        }
    }

    // </editor-fold>

    // <editor-fold desc="private">

    /** Decrypt server responses. */
    private fun decryptResponse(response: String, callback: (Map<String, Any?>) -> Unit) {
        if (response.isEmpty()) {
            callback(emptyMap())
            return
        }
        // Deserialize
        val leadInGroup = deserializeJson(response)
        if (leadInGroup.isEmpty()) {
            callback(emptyMap())
            return
        }
        // Read the response fields
        val data = leadInGroup["Data"].toString()
        val token = leadInGroup["Token"].toString()
        val signature = leadInGroup["Signature"].toString()
        val pubKey = leadInGroup["SignaturePubKey"].toString()
        // Verify
        val verify = RSAHelper.verify(token, signature, pubKey)
        if (verify) {
            // Decrypt and return.
            val decryptedData = EncryptorHelper.decrypt(data, getCipherKey())
            // Response Dictionary
            callback(deserializeJson(decryptedData))
        } else {
            callback(emptyMap())
        }
    }

    /** Deserialize a json [str]. */
    private fun deserializeJson(str: String): Map<String, Any?> {
        try {
            // Blank input and any parse exception both yield an empty map.
            return if (str == "") emptyMap()
            else JSONObject(str).toMap()
        } catch (_: Exception) {
            return emptyMap()
        }
    }

    /** Get an auxiliary key. */
    private fun getAuxKey(): String {
        var result = ""
        // Builds an 80-character key: each character code comes from its index and is lowered
        // while above 126, raised in steps of 44 while below the code of '0', and moved 11 codes
        // past a backslash.
        for (index in 1..80) {
            var pos = index * 12 + ((81 - index) % 40 + index)
            while (pos > 126) {
                pos -= 99 + index
            }
            while (pos < '0'.code) {
                pos += 44
            }
            if (pos == '\\'.code) {
                pos += 11
            }
            val new: Char = pos.toChar()
            result += new
        }
        return result
    }

    /** Get and return a cipher key. */
    private fun getCipherKey(): String {
        var result = ""
        for (index in 1..48) {
            // Same scheme as getAuxKey, with 48 characters and different constants.
            var pos = index * 4 + ((49 - index) % 24 + index)
            while (pos > 126) {
                pos -= 101 + index
            }
            while (pos < '0'.code) {
                pos += 42
            }
            if (pos == '\\'.code) {
                pos += 13
            }
            val new: Char = pos.toChar()
            result += new
        }
        return result
    }

    // </editor-fold>
}
