/*
 * Mutable per-service circuit-breaker record holding the current state and open-state timestamp,
 * failure and success histories, and whether requests are ongoing.
 */
package com.bd.android.shared.cloudguardian

import java.util.ArrayList

internal data class ServiceData(
    var serviceState: CircuitBreakerState,
    var openStateTimestamp: Long = 0,
    val failedRequests: ArrayList<FailedRequestInfo> = ArrayList(),
    val succeededRequests: ArrayList<Long> = ArrayList(),
    var hasOngoingRequests: Boolean = false
)
