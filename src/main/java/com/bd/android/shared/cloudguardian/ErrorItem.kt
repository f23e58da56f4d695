/*
 * One failure entry sent with a throttling event, which Gson serializes to a JSON object with the
 * keys method, field and value.
 */
package com.bd.android.shared.cloudguardian

import com.google.gson.annotations.SerializedName

internal data class ErrorItem(@SerializedName("method")
                             val method: String,
                             @SerializedName("field")
                             val field: String,
                             @SerializedName("value")
                             val value: String)
