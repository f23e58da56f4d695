/*
 * Sends a string as the body of an HTTP POST and returns the text of the reply. Every exception is
 * caught by runCatching, so failures come back as null instead of being thrown.
 */
package com.bellarix.combocleaner.utils

import android.net.TrafficStats
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

object RequestHandler {

    private const val POST = "POST"

    // Returns the response body (or error body), "" for a non-HTTP connection, null on any failure
    fun requestPOST(url: String, postData: String): String? {
        return runCatching {
            // A URL whose connection is not HTTP yields an empty string rather than null.
            val urlConnection = (URL(url).openConnection() as? HttpURLConnection) ?: return@runCatching ""
            // Connecting and each read wait up to 30 seconds. A timeout throws, and the call then
            // returns null.
            urlConnection.readTimeout = 30000
            urlConnection.connectTimeout = 30000
            urlConnection.requestMethod = POST
            urlConnection.doInput = true
            urlConnection.doOutput = true
            // Tags this thread's socket traffic with 2 for network usage accounting.
            TrafficStats.setThreadStatsTag(2)
            try {
                urlConnection.outputStream.use { it.write(postData.toByteArray(Charsets.UTF_8)) }
                // A 2xx status reads the body and any other status reads the error body. When the
                // error stream is null the reader throws, so the call returns null.
                BufferedReader(
                    InputStreamReader(
                        if (urlConnection.responseCode in 200..299) urlConnection.inputStream else urlConnection.errorStream,
                        Charsets.UTF_8
                    ), DEFAULT_BUFFER_SIZE
                ).use { it.readText() }
            } finally {
                // Runs whether reading succeeded or threw, so the connection is released before
                // runCatching turns a failure into null.
                urlConnection.disconnect()
            }
        }.getOrNull()
    }
}
