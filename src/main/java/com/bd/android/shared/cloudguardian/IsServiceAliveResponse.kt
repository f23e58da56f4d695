package com.bd.android.shared.cloudguardian

import kotlin.Pair as ServiceResponse

/**
 * lastResponse is nullable regardless of isServiceAlive, so callers must check both.
 */
data class IsServiceAliveResponse(
    /**
     * Whether the service was alive.
     */
    val isServiceAlive: Boolean,
    /**
     * The last response received from the service, if any.
     */
    val lastResponse: ServiceResponse<Int, String?>?
)
