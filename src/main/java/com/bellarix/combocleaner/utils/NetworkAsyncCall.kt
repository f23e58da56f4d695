/*
 * Runs the POST on the calling thread. A null response or an exception reaches the callback as an
 * empty string.
 */
package com.bellarix.combocleaner.utils

object NetworkAsyncCall {
    fun post(url: String, postData: String, callback: (response: String) -> Unit) {
        try {
            callback(RequestHandler.requestPOST(url, postData) ?: "")
        } catch (_: Exception) {
            callback("")
        }
    }
}
