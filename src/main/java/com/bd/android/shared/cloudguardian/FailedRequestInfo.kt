/*
 * Records one failed request: its timestamp, plus optional error text, error code and HTTP status
 * code.
 */
package com.bd.android.shared.cloudguardian

internal data class FailedRequestInfo(val timestamp: Long, val error: String?, val errorCode: Int?, val httpErrorCode: Int?)
