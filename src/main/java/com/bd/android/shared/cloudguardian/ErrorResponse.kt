/*
 * Gson model that reads an error response's "error" JSON field into a string.
 */
package com.bd.android.shared.cloudguardian

import com.google.gson.annotations.SerializedName

internal data class ErrorResponse(
    @SerializedName("error") val error: String
)
