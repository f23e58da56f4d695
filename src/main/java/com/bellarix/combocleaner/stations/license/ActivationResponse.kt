/*
 * Holds an activation reply deserialized with kotlinx.serialization; both error flags default to
 * true until the payload sets them.
 */
package com.bellarix.combocleaner.stations.license

import kotlinx.serialization.Serializable

@Serializable
class ActivationResponse (

    var id: Long? = null,
    var data: String? = null,

    var inputerror: Boolean = true,
    var server_error: Boolean = true,
    var signature: String = "",
    var signature_pubkey: String = "",
    var status_code: Int = 0,
    var token: String = "",
) {
    /**
     * Recomputed from status_code on every read.
     */
    val status : ResponseCodes get() {
        return ResponseCodes.fromInt(status_code)
    }
}
