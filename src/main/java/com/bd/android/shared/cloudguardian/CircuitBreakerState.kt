/*
 * The three circuit states; HALF_OPEN lets only one probe call through at a time.
 */
package com.bd.android.shared.cloudguardian

enum class CircuitBreakerState {CLOSED, OPEN, HALF_OPEN}
