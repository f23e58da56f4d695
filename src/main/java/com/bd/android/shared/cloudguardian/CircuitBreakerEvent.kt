/*
 * Event posted when throttling of a service starts, carrying its errors, or ends.
 */
package com.bd.android.shared.cloudguardian

import com.google.gson.JsonObject

data class CircuitBreakerEvent(val throttling : Boolean,
                               val service : String,
                               val errors : List<JsonObject>? = null)
